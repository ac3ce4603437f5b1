/*
 * SQLite store holding a single Versao row with a products version and a sections version.
 * onCreate seeds that row with zeros, and both getters read one column of it through getVersao.
 */
package br.com.draravel.contasteinventario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The versions of the product and section data held on the device; 0 until one is stored.
 */
public class DBVersion extends SQLiteOpenHelper {

    public DBVersion(Context context, String name) {
        super(context, name, null, 1);
    }

    public Integer getVersaoProdutos() {
        return getVersao("produtos");
    }

    public Integer getVersaoSecoes() {
        return getVersao("secoes");
    }

    private Integer getVersao(String coluna) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The column name is spliced into the SQL text; only "produtos" and "secoes" are passed
        // in. LIMIT 1 reads the first row.
        Cursor cursor = db.rawQuery("SELECT " + coluna + " FROM Versao LIMIT 1", null);
        // Stays 0 when the table has no row.
        Integer versao = 0;
        if (cursor.moveToFirst()) {
            versao = cursor.getInt(0);
        }
        cursor.close();
        return versao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Versao (produtos int, secoes int)");
        ContentValues content = new ContentValues();
        content.put("produtos", 0);
        content.put("secoes", 0);
        // The seed row lets the getters find a row from the first open on.
        db.insert("Versao", null, content);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
