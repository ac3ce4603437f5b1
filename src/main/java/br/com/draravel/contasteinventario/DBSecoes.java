/*
 * SQLite store of sections, one Secoes row each, tagged with empresa_id and given an autoincrement
 * local id. Every listing goes through consultar, which orders by nome and asks
 * MainActivity.dbContagem for each row's counted total and sent state, so that store must be open
 * before any section list is read. The schema does not stop two sections of one company sharing a
 * name; ExisteSecao lets a caller check before InserirSecao.
 */
package br.com.draravel.contasteinventario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Sections created on the device. id is the local id that the counts point to; id_web is the
 * server's id, 0 until the server gives one.
 */
public class DBSecoes extends SQLiteOpenHelper {

    public DBSecoes(Context context, String name) {
        super(context, name, null, 1);
    }

    /**
     * The company's sections, or only the one with secao_id when it is above 0, each with its
     * counted total and sent state from MainActivity.dbContagem.
     */
    public ArrayList<Secoes> listSecoes(Integer empresa_id, Integer secao_id) {
        // Any value of 0 or below lists the whole company; a null secao_id throws
        // NullPointerException when unboxed.
        if (secao_id > 0) {
            return consultar("empresa_id = ? AND id = ?", new String[]{String.valueOf(empresa_id), String.valueOf(secao_id)});
        }
        return consultar("empresa_id = ?", new String[]{String.valueOf(empresa_id)});
    }

    public Secoes getIdLocal(Integer empresa_id, String nome) {
        // With duplicate names one matching row comes back; with none, null.
        ArrayList<Secoes> secoes = consultar("empresa_id = ? AND nome = ?", new String[]{String.valueOf(empresa_id), nome});
        return secoes.isEmpty() ? null : secoes.get(0);
    }

    private ArrayList<Secoes> consultar(String where, String[] args) {
        ArrayList<Secoes> secoes = new ArrayList<Secoes>();
        SQLiteDatabase db = this.getReadableDatabase();
        // ORDER BY is appended after where, so callers pass conditions only, with their values as
        // ? arguments.
        Cursor cursor = db.rawQuery("SELECT id, id_web, nome FROM Secoes WHERE " + where + " ORDER BY nome", args);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            secoes.add(new Secoes(id,
                    cursor.getInt(cursor.getColumnIndex("id_web")),
                    cursor.getString(cursor.getColumnIndex("nome")),
                    MainActivity.dbContagem.getTotalContSecao(id),
                    MainActivity.dbContagem.getEnviado(id)));
        }
        cursor.close();
        return secoes;
    }

    public String getNameLocal(Integer id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // null when no section has this id.
        Cursor cursor = db.rawQuery("SELECT nome FROM Secoes WHERE id = ?", new String[]{String.valueOf(id)});
        String nome = null;
        if (cursor.moveToFirst()) {
            nome = cursor.getString(cursor.getColumnIndex("nome"));
        }
        cursor.close();
        return nome;
    }

    public boolean ExisteSecao(String nome, Integer empresa_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM Secoes WHERE nome = ? AND empresa_id = ? LIMIT 1", new String[]{nome, String.valueOf(empresa_id)});
        boolean existe = cursor.moveToFirst();
        cursor.close();
        return existe;
    }

    public boolean InserirSecao(String nome, Integer empresa_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("nome", nome);
        values.put("empresa_id", empresa_id);
        // id_web is left to its default 0, so a new section has no server id yet.
        db.insert("Secoes", null, values);
        return true;
    }

    public boolean ApagarSecao(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the Secoes row goes; records in MainActivity.dbContagem that point at this id are
        // not touched here.
        db.delete("Secoes", "id = ?", new String[]{String.valueOf(id)});
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted section, so counts still
        // keyed by an old id never attach to a new one.
        db.execSQL("CREATE TABLE Secoes (id integer primary key autoincrement, id_web int DEFAULT 0, nome text, empresa_id int)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
