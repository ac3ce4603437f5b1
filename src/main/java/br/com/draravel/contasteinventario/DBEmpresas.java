/*
 * Caches company names with their ids in the fixed file Empresas.db. LimparDB empties it,
 * InserirEmpresa adds one row at a time, and listEmpresas reads every row back as Empresas
 * objects.
 */
package br.com.draravel.contasteinventario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBEmpresas extends SQLiteOpenHelper {

    public static final String DB = "Empresas.db";

    public DBEmpresas(Context context) {
        super(context, DB, null, 1);
    }

    public boolean LimparDB(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DELETE FROM Empresas");
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * The unique index on empresa_id makes insert fail for an id already present. That failure is
     * not checked, and true is returned either way.
     */
    public boolean InserirEmpresa(String empresa, Integer empresaId){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("empresa", empresa);
        values.put("empresa_id", empresaId);
        db.insert("Empresas", null, values);
        return true;

    }

    /**
     * There is no ORDER BY, so the list follows SQLite's row order; an empty table gives an empty
     * list.
     */
    public ArrayList<Empresas> listEmpresas(){
        ArrayList<Empresas> empresas = new ArrayList<Empresas>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT empresa,empresa_id FROM Empresas",null);
        while (cursor.moveToNext())
        {
            Empresas empresa = new Empresas(
                    cursor.getString(cursor.getColumnIndex("empresa")),
                    cursor.getInt(cursor.getColumnIndex("empresa_id"))
            );
            empresas.add(empresa);
        }
        cursor.close();

        return empresas;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Empresas (empresa text, empresa_id int)");
        db.execSQL("CREATE UNIQUE INDEX idx_empresa ON Empresas (empresa_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
