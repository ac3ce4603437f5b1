/*
 * Robolectric tests of two behaviours. One checks that a battery level under 5 per cent brings up
 * the low-battery screen. The other checks that database files written in older layouts still load
 * and work through DBConfiguracoes, DBContagem, DBEmbalagem and DBLicenca. antigo builds each old
 * file before the matching class opens it.
 */
package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SistemaTest extends AppTest {

    @Test
    public void bateriaAbaixoDe5PorCentoMostraATelaDeBateria() {
        entrar();
        abrirEmpresa("Loja Centro");
        bateria(4);
        // Running a minute of the main looper's delayed work lets the battery reading be handled.
        // Afterwards the screen must say "Bateria fraca" and taskshandler must hold no message 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(mostra("Bateria fraca"));
        assertFalse(MainActivity.taskshandler.hasMessages(0));
    }

    /**
     * Writes a file under the app's database path with the given tables and rows, and stamps it
     * with an older version number. The class that opens it then finds an existing file at that
     * version.
     */
    private static void antigo(String nome, int versao, String... sql) {
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(nome), null);
        for (String s : sql) db.execSQL(s);
        // setVersion writes SQLite's user_version, which is the number SQLiteOpenHelper compares
        // with its own version.
        db.setVersion(versao);
        db.close();
    }

    @Test
    public void bancosDeVersoesAntigasAbremEFuncionam() {
        Context app = RuntimeEnvironment.getApplication();
        // openOrCreateDatabase does not create missing folders, so the databases folder is made
        // first.
        app.getDatabasePath("x").getParentFile().mkdirs();
        antigo("1_Configuracoes", 4,
                "CREATE TABLE Configuracoes (ValidarProdutos int, ValidarCodigoUnico int, RemoverZerosEsquerda int, "
                        + "CompletarZerosEsquerda int, CompletarZerosEsquerdaTam int, ValidarTamanhoCod int, ValidarTamanhoCodMin int, "
                        + "ValidarTamanhoCodMax int, CodigoParticionado int, CodigoParticionadoSeparador text, CodigoParticionadoColuna int, "
                        + "EntradaManual int, ManutencaoContagem int, HabilitarLote int, LoteNumerico int, NaoCadastraProd int)",
                "INSERT INTO Configuracoes VALUES (1,0,0,0,13,1,4,9,0,'',0,1,1,1,1,0)");
        // The statics are set to values other than the stored row's, so the assertions can only
        // pass if loadConfiguracoes read the row. In it, HabilitarLote is 1, giving true, and
        // ValidarTamanhoCodMax is 9.
        MainActivity.HabilitarLote = false;
        MainActivity.ValidarTamanhoCodMax = 0;
        new DBConfiguracoes(app, "1_Configuracoes").loadConfiguracoes();
        assertTrue(MainActivity.HabilitarLote);
        assertEquals(Integer.valueOf(9), MainActivity.ValidarTamanhoCodMax);

        // The old Contagem table has no hash column. After opening, the old row must come back
        // with a 36-character hash.
        antigo("1_Contagem", 3,
                "CREATE TABLE Contagem (id integer primary key autoincrement, barcode text, qtd float, secao_id int, date DateTime, secao_id_local int, loteextra VARCHAR)",
                "INSERT INTO Contagem (barcode, qtd, secao_id_local, loteextra) VALUES ('789', 2, 1, '')");
        DBContagem contagem = new DBContagem(app, "1_Contagem");
        Contagem antiga = contagem.listContagem(1, false, true).get(0);
        assertEquals(36, antiga.getHash().length());
        // Adding 1 to the old row's 2 in section 1 gives the asserted total of 3.
        contagem.InserirContagem("789", 1f, 1, "", "obs", "extra");
        assertEquals(3f, contagem.getTotalContSecao(1), 0);

        antigo("1_Embalagens", 1,
                "CREATE TABLE Embalagens (id int PRIMARY KEY, barcode text, prod_barcode text, produto_id int, quantidade float)",
                "INSERT INTO Embalagens VALUES (1, '1789', '789', 1, 6)");
        // The old package row maps barcode 1789 to product 789, and it must still be found by its
        // barcode.
        Embalagem embalagem = new DBEmbalagem(app, "1_Embalagens").ConsultarBarcode("1789");
        assertEquals("789", embalagem.getProd_barcode());

        antigo("tk_licenca_app", 1, "CREATE TABLE Licenca (data_inicial DATE, dias int, qtd int)",
                "INSERT INTO Licenca VALUES ('2026-01-01', 30, 1)");
        assertNotNull(new DBLicenca(app, "tk_licenca_app").getDataFinal());
    }
}
