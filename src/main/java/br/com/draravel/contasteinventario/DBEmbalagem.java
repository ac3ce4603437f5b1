/*
 * Keeps a local catalogue of packaging barcodes, each mapped to a product id, the product's own
 * barcode and a quantity per package. InserirLote loads records from a JSON array in one
 * transaction. ConsultarBarcode resolves a scanned barcode to an Embalagem or null, getTotal
 * counts loaded rows and LimparDB empties the table.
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

public class DBEmbalagem extends SQLiteOpenHelper {

    public DBEmbalagem(Context context, String name) {
        super(context, name, null, 2);
    }

    /**
     * The unique index on barcode means at most one row can match. A null result means the barcode
     * is not in the catalogue.
     */
    public Embalagem ConsultarBarcode(String barcode){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT prod_barcode, produto_id,barcode,qtd FROM Embalagens WHERE barcode = ? LIMIT 1", new String[]{String.valueOf(barcode)});
        Embalagem embalagem = null;
        if(cursor.moveToFirst())
        {
            embalagem =  new Embalagem(
                    cursor.getInt(cursor.getColumnIndex("produto_id")),
                    cursor.getString(cursor.getColumnIndex("barcode")),
                    cursor.getFloat(cursor.getColumnIndex("qtd")),
                    cursor.getString(cursor.getColumnIndex("prod_barcode")));
        }
        cursor.close();
        return embalagem;

    }

    public boolean LimparDB(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DELETE FROM Embalagens WHERE 1 = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    public int getTotal(){
        SQLiteDatabase db = this.getWritableDatabase();
        int total = 0;
        Cursor cursor = db.rawQuery("SELECT count(id) total FROM Embalagens ",null);
        if (cursor.moveToFirst()) {
            total = cursor.getInt(cursor.getColumnIndex("total"));
        }
        cursor.close();

        return total;
    }

    /**
     * Each record needs id, barcode, prod_barcode, produto_id and quantidade. A missing key throws
     * JSONException, which skips setTransactionSuccessful, so the whole batch is rolled back.
     * CONFLICT_REPLACE makes a record whose id or barcode already exists replace the old row.
     */
    public boolean InserirLote(JSONArray registros) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for(int i = 0; i < registros.length();i++){
                JSONObject embalagem = registros.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("id", embalagem.getString("id"));
                values.put("barcode", embalagem.getString("barcode"));
                values.put("prod_barcode", embalagem.getString("prod_barcode"));
                values.put("produto_id", embalagem.getInt("produto_id"));
                values.put("qtd", embalagem.getDouble("quantidade"));
                db.insertWithOnConflict("Embalagens", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return true;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Embalagens (id int PRIMARY KEY, barcode text, prod_barcode text, produto_id int, qtd float)");
        db.execSQL("CREATE UNIQUE INDEX idx_barcode ON Embalagens (barcode)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any upgrade to version 2. It adds qtd and copies each row's value from the
        // existing quantidade column.
        String sql = "ALTER TABLE Embalagens ADD COLUMN qtd float";
        db.execSQL(sql);

        sql = "UPDATE Embalagens SET qtd = quantidade";
        db.execSQL(sql);
    }
}
