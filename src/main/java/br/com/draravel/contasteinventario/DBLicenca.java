/*
 * Holds a single licence record: a start date, a length in days, a quantity and the date of the
 * last check. inserirLicenca replaces whatever row exists. The getters read the first row and
 * parse the yyyy-MM-dd text back into Date values, with the end date computed as the start plus
 * dias.
 */
package br.com.draravel.contasteinventario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DBLicenca extends SQLiteOpenHelper {

        public DBLicenca(Context context, String name) {
                super(context, name,  null, 2);
        }


        /**
         * Deleting before inserting keeps at most one row, which the LIMIT 1 readers rely on; the
         * two steps are not in a transaction. ultimaverificacao is set to today's date in the
         * device's time zone.
         */
        public boolean inserirLicenca(String data_inicial, int dias, int qtd){
               SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("data_inicial", data_inicial);
                values.put("dias", dias);
                values.put("qtd", qtd);
                values.put("ultimaverificacao", df.format(new Date()));
                db.delete("Licenca",null,null);
                db.insert("Licenca", null, values);
               return true;
        }

        /**
         * SQLite's date() normalizes the stored value to YYYY-MM-DD before parsing. Calendar adds
         * dias with month and year rollover, e.g. 30 days from the 10th of a 31-day month lands on
         * the 9th of the next. Returns null when no row exists or parsing fails.
         */
        public Date getDataFinal(){
                SQLiteDatabase db = this.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT date(data_inicial) as data_inicial, dias  FROM Licenca LIMIT 1" ,null);
                Calendar calendar = Calendar.getInstance();
                Date dataFinal = null;
                if(cursor.moveToFirst()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            String data = cursor.getString(cursor.getColumnIndex("data_inicial"));
                                        try {

                                            calendar.setTime(format.parse(data));
                                            calendar.add(Calendar.DATE, cursor.getInt(cursor.getColumnIndex("dias")));
                                            dataFinal = calendar.getTime();

                                } catch (ParseException e) {
                                        e.printStackTrace();
                                }
                }

                cursor.close();
                return dataFinal;
        }

        /**
         * Falls back to the current moment when no row exists or the text cannot be parsed, unlike
         * getDataFinal, which returns null.
         */
        public Date getDataInicial(){
                SQLiteDatabase db = this.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT data_inicial  FROM Licenca LIMIT 1" ,null);
                Date dataFinal = new Date();
                Calendar calendar = Calendar.getInstance();
                if(cursor.moveToFirst()) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        String data = cursor.getString(cursor.getColumnIndex("data_inicial"));
                        try {
                                calendar.setTime(format.parse(data));
                                dataFinal = calendar.getTime();
                        } catch (ParseException e) {
                                e.printStackTrace();
                        }
                }

                cursor.close();
                return dataFinal;
        }

        /**
         * No row, a null column or unparseable text all leave the current moment as the result.
         */
        public Date getUltimaverificacao() {
                SQLiteDatabase db = this.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT ultimaverificacao  FROM Licenca LIMIT 1" ,null);
                Date dataFinal = new Date();

                Calendar calendar = Calendar.getInstance();

                if(cursor.moveToFirst()) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        String data = cursor.getString(cursor.getColumnIndex("ultimaverificacao"));

                        if(data != null){
                        try {

                                calendar.setTime(format.parse(data));
                                dataFinal = calendar.getTime();

                        } catch (ParseException e) {
                                e.printStackTrace();
                        }
                        }
                }

                cursor.close();
                return dataFinal;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Licenca (data_inicial DATE, dias int, qtd int,ultimaverificacao DATE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Runs for any upgrade to version 2, adding the column that onCreate already
                // includes for new files.
                String sql = "ALTER TABLE Licenca ADD COLUMN ultimaverificacao DATE";
                db.execSQL(sql);
        }
}
