/*
 * Stores inventory counts in a local SQLite table, one row per scan, holding barcode, quantity,
 * section, lot, notes, a random hash and an enviado flag. Writers insert, edit, delete or clear
 * rows. Editing a quantity resets enviado, so the edited row is picked up again as unsent. Readers
 * list rows per section or for all sections, optionally summed per barcode. Some totals are
 * written into static maps on MainActivity instead of being returned. A send cycle lists a
 * section's unsent rows and then marks the whole section sent with setEnviadoContagem.
 */
package br.com.draravel.contasteinventario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class DBContagem extends SQLiteOpenHelper {

        /**
         * Schema version 6: an existing file below it runs onUpgrade, and a new file gets the full
         * table from onCreate. The caller picks the file name, so each name opens its own count
         * database.
         */
        public DBContagem(Context context, String name) {
                super(context, name,  null, 6);
        }

        /**
         * Removes every count row across all sections in one transaction. The table and its
         * autoincrement counter stay, so new ids keep growing.
         */
        public boolean LimparDB(){
                SQLiteDatabase db = this.getWritableDatabase();
                db.beginTransaction();
                db.execSQL("DELETE FROM Contagem");
                db.setTransactionSuccessful();
                db.endTransaction();
                return true;
        }

        /**
         * Same effect as ZerarSecao but wrapped in a transaction. A section with no rows simply
         * deletes nothing and still returns true.
         */
        public boolean deleteContagemSecao(Integer secao_id_local) {
                SQLiteDatabase db = this.getWritableDatabase();
                db.beginTransaction();
                db.execSQL("DELETE FROM Contagem where secao_id_local = " + secao_id_local);
                db.setTransactionSuccessful();
                db.endTransaction();
                return true;
        }


        /**
         * Searches the barcode across all sections, not only the current one. LIMIT 1 stops at the
         * first match because only existence matters.
         */
        public boolean ExisteRegistro(String barcode){
                SQLiteDatabase db = this.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT id FROM Contagem WHERE barcode = ? LIMIT 1", new String[]{String.valueOf(barcode)});
               if(cursor.moveToFirst()){
                       cursor.close();
                       return true;
               }else{
                       cursor.close();
                       return false;
               }
        }

        /**
         * Each call adds a new row even for a barcode already counted, so totals always come from
         * summing rows. date is the device's local time as text. hash gets a fresh random UUID,
         * which the UNIQUE constraint on hash needs to differ per row. enviado keeps its default
         * 0, marking the row unsent.
         */
        public boolean InserirContagem(String barcode, Float qtd, Integer secaoId, String loteextra, String obs, String extra){
                SQLiteDatabase db = this.getWritableDatabase();
                String pattern = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

                ContentValues values = new ContentValues();
                values.put("barcode", barcode);
                values.put("qtd", qtd);
                values.put("secao_id_local", secaoId);
                values.put("date", simpleDateFormat.format(new Date()));
                values.put("loteextra", loteextra);
                values.put("obs",obs);
                values.put("extra", extra);
                String requestId = UUID.randomUUID().toString();
                values.put("hash", requestId);

                // The row id or -1 that insert returns is not checked; the method returns true
                // either way.
                db.insert("Contagem", null, values);

               return true;
        }

    /**
     * Writes the section's summed quantity into MainActivity.mapSecaoQtd, keyed by section,
     * instead of returning it. SUM over no rows still yields one row holding NULL, which getFloat
     * reads as 0, so an empty section stores 0.
     */
    public boolean getTotalSecao(Integer secao_id_local){
        Float total = 0f;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT sum(qtd) as total FROM Contagem WHERE secao_id_local = " + secao_id_local ,null);
        if(cursor.moveToFirst())
        {
            total = cursor.getFloat(cursor.getColumnIndex("total"));
        }
        cursor.close();
        MainActivity.mapSecaoQtd.put(secao_id_local, total);
        return true;
    }

    /**
     * Same sum as getTotalSecao but returned directly. For example, rows of 2.5 and 3 in the
     * section give 5.5, and an empty section gives 0.
     */
    public float getTotalContSecao(Integer secao_id_local){
        Float total = 0f;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT sum(qtd) as total FROM Contagem WHERE secao_id_local = " + secao_id_local ,null);
        if(cursor.moveToFirst())
        {
            total = cursor.getFloat(cursor.getColumnIndex("total"));
        }
        cursor.close();
        return total;
    }

    /**
     * True when the section has no row with enviado = 0, which includes a section with no rows at
     * all. Only whether one such row exists matters, hence LIMIT 1 and the count check.
     */
    public boolean getEnviado(Integer secao_id_local){
        boolean enviado;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM Contagem WHERE enviado = 0 AND secao_id_local = " + secao_id_local + " LIMIT 1",null);
        if(cursor.getCount() == 0){
            enviado = true;
        }else {
            enviado = false;
        }
        cursor.close();
        return enviado;
    }

    /**
     * Sums quantity per barcode within the section and stores each total in
     * MainActivity.mapProdutosQtd. Existing keys are overwritten. Entries for barcodes absent from
     * this section stay in the map, since it is not cleared here.
     */
    public boolean getTotalProdutos(Integer secao_id_local){
        Float total = 0f;
        String barcode;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT barcode, sum(qtd) as total FROM Contagem WHERE secao_id_local = " + secao_id_local + " GROUP BY barcode" ,null);

        while (cursor.moveToNext())
        {
            barcode = cursor.getString(cursor.getColumnIndex("barcode"));
            total = cursor.getFloat(cursor.getColumnIndex("total"));
            MainActivity.mapProdutosQtd.put(barcode,total);
        }
        cursor.close();

        return true;
    }

    public boolean getTotalProdutosLote(Integer secao_id_local){
        Float total = 0f;
        String barcode;
        String loteextra;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT barcode, loteextra, sum(qtd) as total FROM Contagem WHERE secao_id_local = " + secao_id_local + " GROUP BY barcode, loteextra" ,null);

        while (cursor.moveToNext())
        {
            barcode = cursor.getString(cursor.getColumnIndex("barcode"));
            loteextra = cursor.getString(cursor.getColumnIndex("loteextra"));

            // The key joins barcode and lot with a hyphen, e.g. barcode 789 with lot L1 gives
            // "789-L1". A null lot becomes the text null in the key.
            barcode = barcode + "-" + loteextra;
            total = cursor.getFloat(cursor.getColumnIndex("total"));
            MainActivity.mapProdutosLoteQtd.put(barcode,total);
        }
        cursor.close();
        return true;

    }

        /**
         * Defaults to listing only rows not yet sent.
         */
        public ArrayList<Contagem> listContagem(Integer secao_id_local, boolean agrupaProduto){
                    return this.listContagem(secao_id_local, agrupaProduto, true);
        }

        /**
         * Returns one section's rows, newest first by id, optionally limited to enviado = 0. With
         * agrupaProduto the separate grouped query runs instead. That query sums qtd per barcode
         * over every row of the section regardless of enviado, and SQLite fills the other columns
         * from one row of each group.
         */
        public ArrayList<Contagem> listContagem(Integer secao_id_local, boolean agrupaProduto, boolean somenteNaoEnviados){
            ArrayList<Contagem> listContagens = new ArrayList<Contagem>();
            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "SELECT id, barcode, qtd, secao_id_local, date, loteextra, obs, extra, hash, enviado FROM Contagem WHERE secao_id_local = " + secao_id_local;
            Cursor cursor;

            if(somenteNaoEnviados){
                sql += " AND enviado = 0 ";
            }

            sql +=  "  ORDER BY id DESC";
            if(agrupaProduto){
                cursor = db.rawQuery("SELECT id, barcode, sum(qtd) as qtd, secao_id_local, date, loteextra, extra, obs, hash, enviado FROM Contagem WHERE secao_id_local = " + secao_id_local + " GROUP BY barcode" ,null);
            }else{
                cursor = db.rawQuery(sql,null);
            }

            // Columns are looked up by name, so the swapped extra/obs order in the grouped select
            // still maps correctly. enviado is stored as 0 or 1 and becomes a boolean.
            while (cursor.moveToNext())
            {
                Contagem contagem = new Contagem(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("barcode")),
                    cursor.getFloat(cursor.getColumnIndex("qtd")),
                    cursor.getInt(cursor.getColumnIndex("secao_id_local")),
                    cursor.getString(cursor.getColumnIndex("date")),
                    cursor.getString(cursor.getColumnIndex("loteextra")),
                    cursor.getString(cursor.getColumnIndex("obs")),
                    cursor.getString(cursor.getColumnIndex("extra")),
                    cursor.getString(cursor.getColumnIndex("hash")),
                    (cursor.getInt(cursor.getColumnIndex("enviado")) == 1));
                listContagens.add(contagem);
            }
            cursor.close();
            return listContagens;
        }

        /**
         * Marks every row of the section sent, with no check of which rows were actually listed.
         * Any row inserted between listing and this call is marked too.
         */
        public boolean setEnviadoContagem(Integer secao_id_local){
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE Contagem SET enviado = 1 WHERE secao_id_local = " + secao_id_local );
            return true;
        }

        /**
         * Covers all sections together. Grouped mode sums qtd per barcode across sections;
         * ungrouped mode returns each row newest first.
         */
        public ArrayList<Contagem> getContagens(boolean agrupado){
                ArrayList<Contagem> listContagens = new ArrayList<Contagem>();
                SQLiteDatabase db = this.getReadableDatabase();
                Cursor cursor = null;

                if(agrupado){
                        cursor = db.rawQuery("SELECT id, barcode, sum(qtd) as qtd, secao_id_local, date, loteextra, obs, extra, hash, enviado FROM Contagem GROUP BY barcode" ,null);
                }else{
                        cursor = db.rawQuery("SELECT id, barcode, qtd, secao_id_local, date,loteextra, obs, extra, hash, enviado FROM Contagem ORDER BY id DESC",null);
                }

                while (cursor.moveToNext())
                {
                        Contagem contagem = new Contagem(
                                cursor.getInt(cursor.getColumnIndex("id")),
                                cursor.getString(cursor.getColumnIndex("barcode")),
                                cursor.getFloat(cursor.getColumnIndex("qtd")),
                                cursor.getInt(cursor.getColumnIndex("secao_id_local")),
                                cursor.getString(cursor.getColumnIndex("date")),
                                cursor.getString(cursor.getColumnIndex("loteextra")),
                                cursor.getString(cursor.getColumnIndex("obs")),
                                cursor.getString(cursor.getColumnIndex("extra")),
                                cursor.getString(cursor.getColumnIndex("hash")),
                                (cursor.getInt(cursor.getColumnIndex("enviado")) == 1));
                        listContagens.add(contagem);
                }
                cursor.close();
                return listContagens;
        }

        /**
         * filtro is bound as a parameter and wrapped in % wildcards, so it matches barcodes
         * containing it anywhere. A null filtro becomes the text "null" through String.valueOf.
         * The section id is concatenated into the SQL.
         */
        public ArrayList<Contagem> listContagemFiltro(String filtro, Integer secaoId, boolean agrupaProduto){
                ArrayList<Contagem> listContagens = new ArrayList<Contagem>();
                SQLiteDatabase db = this.getReadableDatabase();
                Cursor cursor;
                String[] args = new String[]{String.valueOf(filtro)};
            String strSql = "SELECT id, barcode, qtd, secao_id_local, date,loteextra, obs,extra, hash, enviado FROM Contagem WHERE barcode like '%' || ? || '%' and  secao_id_local = " + secaoId + " ORDER BY id DESC";

                // The grouped branch drops the id ordering and sums quantities per matching
                // barcode.
                if(agrupaProduto){
                        cursor = db.rawQuery("SELECT id, barcode, sum(qtd) as qtd, secao_id_local, date,loteextra, obs, extra, hash, enviado FROM Contagem WHERE  barcode like '%' || ? || '%' and  secao_id_local = " + secaoId + " GROUP BY barcode" ,args);
                }else{
                        cursor = db.rawQuery(strSql,args);
                }

                while (cursor.moveToNext())
                {
                        Contagem contagem = new Contagem(
                                cursor.getInt(cursor.getColumnIndex("id")),
                                cursor.getString(cursor.getColumnIndex("barcode")),
                                cursor.getFloat(cursor.getColumnIndex("qtd")),
                                cursor.getInt(cursor.getColumnIndex("secao_id_local")),
                                cursor.getString(cursor.getColumnIndex("date")),
                                cursor.getString(cursor.getColumnIndex("loteextra")),
                                cursor.getString(cursor.getColumnIndex("obs")),
                                cursor.getString(cursor.getColumnIndex("extra")),
                                cursor.getString(cursor.getColumnIndex("hash")),
                                (cursor.getInt(cursor.getColumnIndex("enviado")) == 1));
                        listContagens.add(contagem);
                }
                cursor.close();
                return listContagens;
        }

        /**
         * Replaces the quantity rather than adding to it. It resets enviado to 0 so the edited row
         * is listed as unsent again.
         */
        public boolean UpdateRegistro(Integer id, Float qtd){
               SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL("UPDATE Contagem SET qtd = " + qtd + ", enviado = 0 WHERE id = " + id)   ;
                return true;
        }

        /**
         * Deletes one row by id. An unknown id deletes nothing and still returns true.
         */
        public boolean ApagarRegistro(Integer id){
                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL("DELETE FROM Contagem WHERE id = " + id)   ;
                return true;
        }

        public boolean ZerarSecao(Integer secao_id_local){
                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL("DELETE FROM Contagem WHERE secao_id_local = " + secao_id_local)   ;
                return true;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // hash is UNIQUE only in tables created here; enviado defaults to 0 so new rows start
            // unsent.
            db.execSQL("CREATE TABLE Contagem (id integer primary key autoincrement, barcode text, qtd float, secao_id int, date DateTime, secao_id_local int,loteextra VARCHAR,obs VARCHAR, extra VARCHAR, hash VARCHAR(50) UNIQUE, enviado TINYINT DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Version checks are cumulative. For example, a database at version 3 first gets
                // obs and then hash and enviado.
                if(oldVersion < 4){
                        String sql = "ALTER TABLE Contagem ADD obs VARCHAR;";
                        db.execSQL(sql);
                }
                if(oldVersion < 5){
                        String sql = "ALTER TABLE Contagem ADD hash VARCHAR(50);";
                        db.execSQL(sql);
                        sql = "ALTER TABLE Contagem ADD enviado TINYINT DEFAULT 0;";
                        db.execSQL(sql);

                        // Give every existing row its own hash
                        Cursor cursor = db.rawQuery("SELECT * FROM Contagem", null);

                        while (cursor.moveToNext())
                        {
                                // The id is read as text and concatenated into the statement. The
                                // UUID sits in double quotes, which SQLite takes as a string
                                // literal because no column has that name.
                                sql = "UPDATE Contagem SET hash = \"" + UUID.randomUUID().toString() + "\" WHERE id = " + cursor.getString(cursor.getColumnIndex("id")) ;
                                db.execSQL(sql);
                        }
                        cursor.close();

                }
            // Outside the version checks, so every database upgrading to version 6 gains the extra
            // column here whatever its old version.
            String sql = "ALTER TABLE Contagem ADD extra VARCHAR;";
            db.execSQL(sql);

        }
}
