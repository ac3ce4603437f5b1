/*
 * SQLite store of one company's products in a single Produtos table keyed by barcode, in a
 * database file whose name the caller picks. Lookups by barcode or by cod_interno go through
 * consultar and listar, which build each Produto from the barcode and produto columns only.
 * Downloaded pages enter through InserirLote as uploaded rows, and products typed on the device
 * enter through InserirProduto as unsent rows. GetListProdutosNotUploaded feeds the upload, and
 * Uploaded flips each sent barcode's flag. LimparDB then drops only the uploaded rows before a new
 * download.
 */
package br.com.draravel.contasteinventario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Products of one company: those downloaded from the API (uploaded = 1) and those registered on
 * the device and not yet sent (uploaded = 0).
 */
public class DBProdutos extends SQLiteOpenHelper {

    public DBProdutos(Context context, String name) {
        super(context, name, null, 1);
    }

    public Produto ConsultarProduto(String barcode) {
        return consultar("barcode", barcode);
    }

    public Produto ConsultarBarcodeCodInterno(String codInterno) {
        return consultar("cod_interno", codInterno);
    }

    private Produto consultar(String coluna, String valor) {
        // LIMIT 1 rides on the where text, so at most one row comes back; with no match the result
        // is null rather than an exception.
        ArrayList<Produto> produtos = listar(coluna + " = ? LIMIT 1", new String[]{String.valueOf(valor)});
        return produtos.isEmpty() ? null : produtos.get(0);
    }

    private ArrayList<Produto> listar(String where, String[] args) {
        ArrayList<Produto> produtos = new ArrayList<Produto>();
        SQLiteDatabase db = this.getReadableDatabase();
        // where is spliced into the SQL text while the values travel as ? arguments; args may be
        // null when where has no placeholders, as with "uploaded = 0".
        Cursor cursor = db.rawQuery("SELECT barcode, produto FROM Produtos WHERE " + where, args);
        while (cursor.moveToNext()) {
            produtos.add(new Produto(
                    cursor.getString(cursor.getColumnIndex("barcode")),
                    cursor.getString(cursor.getColumnIndex("produto"))));
        }
        cursor.close();
        return produtos;
    }

    public boolean InserirProduto(String produto, String barcode) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("barcode", barcode);
        values.put("produto", produto);
        values.put("uploaded", 0);
        // A barcode already in the table breaks the primary key and throws SQLException, so true
        // means the row went in; cod_interno stays null for these rows.
        db.insertOrThrow("Produtos", null, values);
        return true;
    }

    public ArrayList<Produto> GetListProdutosNotUploaded() {
        return listar("uploaded = 0", null);
    }

    public boolean Uploaded(String barcode) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A barcode with no row updates nothing and still returns true.
        db.execSQL("UPDATE Produtos SET uploaded = 1 WHERE barcode = ?", new Object[]{barcode});
        return true;
    }

    /**
     * Clears the downloaded products; those registered on the device and not yet sent stay.
     */
    public boolean LimparDB() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DELETE FROM Produtos WHERE uploaded = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    public boolean InserirLote(JSONArray registros) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        // The whole page is one transaction: if a record lacks barcode or produto, getString
        // throws and setTransactionSuccessful is never reached, so endTransaction rolls back every
        // row of that page.
        db.beginTransaction();
        try {
            for (int i = 0; i < registros.length(); i++) {
                JSONObject produto = registros.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("barcode", produto.getString("barcode"));
                values.put("produto", produto.getString("produto"));
                // optString stores an empty string when the record has no cod_interno.
                values.put("cod_interno", produto.optString("cod_interno"));
                values.put("uploaded", 1);
                // REPLACE on the barcode key overwrites an existing row, including an unsent
                // device row with the same barcode, which then counts as uploaded.
                db.insertWithOnConflict("Produtos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public int getTotalProdutos() {
        SQLiteDatabase db = this.getReadableDatabase();
        int total = 0;
        // Counts downloaded and unsent rows alike.
        Cursor cursor = db.rawQuery("SELECT count(barcode) total FROM Produtos", null);
        if (cursor.moveToFirst()) {
            total = cursor.getInt(cursor.getColumnIndex("total"));
        }
        cursor.close();
        return total;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uploaded defaults to 1, so only rows that set it to 0 explicitly, as InserirProduto
        // does, count as unsent.
        db.execSQL("CREATE TABLE Produtos (barcode text PRIMARY KEY, produto text, cod_interno text, uploaded int DEFAULT 1)");
        // Serves ConsultarBarcodeCodInterno, which filters on cod_interno.
        db.execSQL("CREATE INDEX idx_cod_interno ON Produtos (cod_interno)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
