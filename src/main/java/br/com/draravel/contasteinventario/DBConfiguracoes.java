/*
 * Stores the app's settings in a one-row SQLite table named Configuracoes and moves them into the
 * static fields of MainActivity. onCreate builds the table and inserts the single default row.
 * updateConfiguracoes overwrites that row, and loadConfiguracoes must be called afterwards for
 * MainActivity to see the change. Flags are stored as ints, and any value above 0 counts as
 * enabled.
 */
package br.com.draravel.contasteinventario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBConfiguracoes  extends SQLiteOpenHelper {

    public DBConfiguracoes(Context context, String name) {
        // Schema version 9. Opening a file created with a lower version runs onUpgrade first, and
        // a missing file runs onCreate.
        super(context, name,  null, 9);
    }

    /**
     * The UPDATE has no WHERE clause, so it rewrites every row; with the single row from onCreate,
     * that is the whole configuration. Numbers are concatenated into the SQL text, and only the
     * separator is bound through the ? parameter. A null Integer turns into the literal null, so
     * that column becomes SQL NULL. Flags should be passed as 1 or 0, because loading treats
     * values above 0 as true.
     */
    public void updateConfiguracoes(Integer ValidarProdutos, Integer ValidarCodigoUnico, Integer RemoverZerosEsquerda,
                                    Integer CompletarZerosEsquerda, Integer CompletarZerosEsquerdaTam,
                                    Integer ValidarTamanhoCod, Integer ValidarTamanhoCodMin,
                                    Integer ValidarTamanhoCodMax, Integer CodigoParticionado,
                                    String CodigoParticionadoSeparador,
                                    Integer CodigoParticionadoColuna, Integer EntradaManual,
                                    Integer ManutencaoContagem, Integer HabilitarLote, Integer CampoExtra,
                                    Integer LoteNumerico, Integer NaoCadastraProd, Integer ObsColeta,
                                    Integer ModoPatrimonio, Integer LeituraContinua, Integer TecladoNumerico,
                                    Integer LaserQtd) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE Configuracoes SET ValidarProdutos = " + ValidarProdutos + ",  ValidarCodigoUnico = " + ValidarCodigoUnico + ", RemoverZerosEsquerda = " + RemoverZerosEsquerda + ", CompletarZerosEsquerda = " + CompletarZerosEsquerda + ", CompletarZerosEsquerdaTam = " + CompletarZerosEsquerdaTam + ", ValidarTamanhoCod = " + ValidarTamanhoCod + ", ValidarTamanhoCodMin = " + ValidarTamanhoCodMin + ", ValidarTamanhoCodMax = " + ValidarTamanhoCodMax + ", CodigoParticionado = " + CodigoParticionado + ", CodigoParticionadoSeparador = ?, CodigoParticionadoColuna = " + CodigoParticionadoColuna + ", EntradaManual = " + EntradaManual + ", ManutencaoContagem = " + ManutencaoContagem + ", HabilitarLote = " + HabilitarLote + ", LoteNumerico="+LoteNumerico+", NaoCadastraProd="+NaoCadastraProd+", ObsColeta="+ObsColeta+", ModoPatrimonio="+ModoPatrimonio+", LeituraContinua="+LeituraContinua+", TecladoNumerico="+TecladoNumerico+", LaserQtd="+LaserQtd+", CampoExtra=" + CampoExtra,
                new Object[]{CodigoParticionadoSeparador});
    }

    /**
     * Reads only the first row. If the table is empty, every MainActivity setting keeps its
     * previous value. It returns true in both cases.
     */
    public boolean loadConfiguracoes() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT ValidarProdutos,ValidarCodigoUnico,RemoverZerosEsquerda," +
                "CompletarZerosEsquerda,CompletarZerosEsquerdaTam,ValidarTamanhoCod,ValidarTamanhoCodMin," +
                "ValidarTamanhoCodMax,CodigoParticionado,CodigoParticionadoSeparador,CodigoParticionadoColuna," +
                "EntradaManual,ManutencaoContagem, HabilitarLote, CampoExtra,LoteNumerico,NaoCadastraProd, ObsColeta, ModoPatrimonio, LeituraContinua," +
                "TecladoNumerico, LaserQtd FROM Configuracoes", null);
        if (cursor.moveToFirst()) {
            // Each flag maps from an int: a stored 1 or 2 gives true, while 0 or a negative value
            // gives false.
            if(cursor.getInt(cursor.getColumnIndex("ValidarProdutos")) > 0) MainActivity.ValidarProdutos = true;
            else MainActivity.ValidarProdutos = false;

            if(cursor.getInt(cursor.getColumnIndex("ValidarCodigoUnico")) > 0) MainActivity.ValidarCodigoUnico = true;
            else MainActivity.ValidarCodigoUnico = false;

            if(cursor.getInt(cursor.getColumnIndex("RemoverZerosEsquerda")) > 0) MainActivity.RemoverZerosEsquerda = true;
            else MainActivity.RemoverZerosEsquerda = false;

            if(cursor.getInt(cursor.getColumnIndex("CompletarZerosEsquerda")) > 0) MainActivity.CompletarZerosEsquerda = true;
            else MainActivity.CompletarZerosEsquerda = false;

            if(cursor.getInt(cursor.getColumnIndex("ValidarTamanhoCod")) > 0) MainActivity.ValidarTamanhoCod = true;
            else MainActivity.ValidarTamanhoCod = false;

            if(cursor.getInt(cursor.getColumnIndex("CodigoParticionado")) > 0) MainActivity.CodigoParticionado = true;
            else MainActivity.CodigoParticionado = false;

            if(cursor.getInt(cursor.getColumnIndex("EntradaManual")) > 0) MainActivity.EntradaManual = true;
            else MainActivity.EntradaManual = false;

            if(cursor.getInt(cursor.getColumnIndex("ManutencaoContagem")) > 0) MainActivity.ManutencaoContagem = true;
            else MainActivity.ManutencaoContagem = false;

            if(cursor.getInt(cursor.getColumnIndex("HabilitarLote")) > 0) MainActivity.HabilitarLote = true;
            else MainActivity.HabilitarLote = false;

            // Kept as a number rather than a flag; CadastraProduto shows and requires the extra
            // field when it is above 0.
            MainActivity.CampoExtra = cursor.getInt(cursor.getColumnIndex("CampoExtra"));

            MainActivity.LaserQtd = cursor.getInt(cursor.getColumnIndex("LaserQtd"))>0;

            // A plain length, 13 in the default row.
            MainActivity.CompletarZerosEsquerdaTam = cursor.getInt(cursor.getColumnIndex("CompletarZerosEsquerdaTam"));

            MainActivity.ValidarTamanhoCodMin = cursor.getInt(cursor.getColumnIndex("ValidarTamanhoCodMin"));

            MainActivity.ValidarTamanhoCodMax = cursor.getInt(cursor.getColumnIndex("ValidarTamanhoCodMax"));

            MainActivity.CodigoParticionadoColuna = cursor.getInt(cursor.getColumnIndex("CodigoParticionadoColuna"));

            // The separator is read as a string, and the default row stores it empty.
            MainActivity.CodigoParticionadoSeparador = cursor.getString(cursor.getColumnIndex
                    ("CodigoParticionadoSeparador"));

            // Example: a stored 2 becomes index 1. A stored 0 is left as 0, so a stored 0 and a
            // stored 1 both end up at index 0.
            if(MainActivity.CodigoParticionadoColuna>0){
                // A coluna é configurada a partir de 1; converte para índice a partir de 0
                MainActivity.CodigoParticionadoColuna = MainActivity.CodigoParticionadoColuna-1;
            }

            if(cursor.getInt(cursor.getColumnIndex("LoteNumerico"))>0) MainActivity.LoteNumerico = true;
            else MainActivity.LoteNumerico = false;

            if(cursor.getInt(cursor.getColumnIndex("NaoCadastraProd"))>0) MainActivity.NaoCadastraProd = true;
            else MainActivity.NaoCadastraProd = false;

            MainActivity.ObsColeta = cursor.getInt(cursor.getColumnIndex("ObsColeta"))>0;

            MainActivity.modo_patrimonial = cursor.getInt(cursor.getColumnIndex("ModoPatrimonio"))>0;

            MainActivity.leitura_continua = cursor.getInt(cursor.getColumnIndex("LeituraContinua"))>0;

            MainActivity.TecladoNumerico = cursor.getInt(cursor.getColumnIndex("TecladoNumerico"))>0;

        }
        // The cursor is closed on every path. The database handle stays with the helper.
        cursor.close();
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. Every setting is an int column
        // except the separator, which is text.
        db.execSQL("CREATE TABLE Configuracoes (ValidarProdutos int, ValidarCodigoUnico int, RemoverZerosEsquerda int, "
                + "CompletarZerosEsquerda int, CompletarZerosEsquerdaTam int, ValidarTamanhoCod int, "
                + "ValidarTamanhoCodMin int, ValidarTamanhoCodMax int, CodigoParticionado int, "
                + "CodigoParticionadoSeparador text, CodigoParticionadoColuna int, EntradaManual int, "
                + "ManutencaoContagem int, HabilitarLote int, CampoExtra int, LoteNumerico int, " +
                "NaoCadastraProd int, ObsColeta int, ModoPatrimonio int, LeituraContinua int," +
                " TecladoNumerico int, LaserQtd int)");
        // Inserts the single row that update and load depend on. Product validation, manual entry
        // and count maintenance start on, the zero-padding length is 13, and every other option
        // starts off or empty.
        ContentValues content = new ContentValues();
        content.put("ValidarProdutos", 1);
        content.put("ValidarCodigoUnico", 0);
        content.put("RemoverZerosEsquerda", 0);
        content.put("CompletarZerosEsquerda", 0);
        content.put("CompletarZerosEsquerdaTam", 13);
        content.put("ValidarTamanhoCod", 0);
        content.put("ValidarTamanhoCodMin", 0);
        content.put("ValidarTamanhoCodMax", 0);
        content.put("CodigoParticionado", 0);
        content.put("CodigoParticionadoSeparador", "");
        content.put("CodigoParticionadoColuna", 0);
        content.put("EntradaManual", 1);
        content.put("ManutencaoContagem", 1);
        content.put("HabilitarLote", 0);
        content.put("CampoExtra",0);
        content.put("LoteNumerico",0);
        content.put("NaoCadastraProd",0);
        content.put("ObsColeta", 0);
        content.put("ModoPatrimonio",0);
        content.put("LeituraContinua",0);
        content.put("TecladoNumerico",0);
        content.put("LaserQtd",0);
        db.insert("Configuracoes", null, content);
    }

    /**
     * Adds the columns of each version after oldVersion; CampoExtra came with version 9.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are cumulative rather than exclusive. A version-4 file gets every ALTER in
        // order, while a version-7 file gets only LaserQtd and CampoExtra. Added columns are NULL
        // in the existing row until updateConfiguracoes writes them.
        if (oldVersion < 5){
            db.execSQL("ALTER TABLE Configuracoes ADD ObsColeta Int;");
        }
        if (oldVersion < 6){
            db.execSQL("ALTER TABLE Configuracoes ADD ModoPatrimonio Int;");
            db.execSQL("ALTER TABLE Configuracoes ADD LeituraContinua Int;");
        }
        if (oldVersion < 7){
            db.execSQL("ALTER TABLE Configuracoes ADD TecladoNumerico Int;");
        }
        if (oldVersion < 8){
            db.execSQL("ALTER TABLE Configuracoes ADD LaserQtd Int;");
        }
        db.execSQL("ALTER TABLE Configuracoes ADD CampoExtra Int;");
    }
}
