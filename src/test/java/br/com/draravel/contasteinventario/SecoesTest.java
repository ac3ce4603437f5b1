/*
 * Robolectric tests that drive MainActivity's section screen through helpers inherited from
 * AppTest, and check the results in the app's databases through the static dbSecoes and
 * dbContagem. They cover several behaviours: creating sections with empty and repeated names
 * refused, each row showing its count total and sent state, deleting only after a second
 * confirmation, and opening a section by touch or by scanning its name. They also check that
 * readings fill the new section's name or, inside a section, are counted or filter its list. In
 * each test the first section created is looked up as section 1.
 */
package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class SecoesTest extends AppTest {

    /**
     * Opens the creation form, types the name into nSecName and saves. It then idles so that any
     * dialog or list refresh is in place before the caller asserts.
     */
    private void novaSecao(String nome) {
        // Goes on once no section list is found or the list already has its adapter, so the form
        // is not opened while the list is still loading.
        esperar(() -> secoes() == null || secoes().getAdapter() != null);
        activity.NovaSecao(null);
        digitar(R.id.nSecName, nome);
        activity.GravarSecao(null);
        idle();
    }

    @Test
    public void criarRecusaVazioERepetidoEMostraTotalEEnvio() {
        entrar();
        abrirEmpresa("Loja Centro");
        novaSecao("");
        assertEquals("Nome inválido.", mensagem(dialogo()));
        dialogo().dismiss();
        // After the refused empty name, backToSecoes leaves the form before the next creation.
        activity.backToSecoes(null);
        novaSecao("B2");
        // The second B2 is refused as a duplicate, and the list keeps one row, as checked below.
        novaSecao("B2");
        assertEquals("Esta seção já está cadastrada.", mensagem(dialogo()));
        dialogo().dismiss();

        voltarASecoes();
        assertEquals(1, secoes().getCount());
        // A count of 2 for section 1, the only section (B2), so its row reads "2.0". Its icon
        // shows ic_circle_not until setEnviadoContagem(1) marks the section's counts as sent, and
        // then shows ic_circle_ok.
        MainActivity.dbContagem.InserirContagem("7891000100103", 2f, 1, "", "", "");
        voltarASecoes();
        // getView builds a fresh row from the adapter, so its children can be read without the
        // list being laid out.
        android.view.View linha = secoes().getAdapter().getView(0, null, secoes());
        assertEquals("B2", ((TextView) linha.findViewById(R.id.text_title)).getText().toString());
        assertEquals("2.0", ((TextView) linha.findViewById(R.id.text_qtd)).getText().toString());
        assertEquals(R.drawable.ic_circle_not, shadowOf(((ImageView) linha.findViewById(R.id.ico_status)).getDrawable()).getCreatedFromResId());
        MainActivity.dbContagem.setEnviadoContagem(1);
        voltarASecoes();
        linha = secoes().getAdapter().getView(0, null, secoes());
        assertEquals(R.drawable.ic_circle_ok, shadowOf(((ImageView) linha.findViewById(R.id.ico_status)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void apagarComConfirmacaoLevaAContagem() {
        entrar();
        abrirEmpresa("Loja Centro");
        novaSecao("C3");
        esperar(() -> secoes().getAdapter() != null && secoes().getCount() == 1);
        MainActivity.dbContagem.InserirContagem("7891000100103", 1f, 1, "", "", "");
        // A long press on row 0 opens a first dialog. Its positive button leads to the
        // confirmation that names the section, and declining that keeps C3 in the database.
        secoes().getOnItemLongClickListener().onItemLongClick(secoes(), null, 0, 0);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog confirma = dialogo();
        assertTrue(mensagem(confirma).contains("excluir a seção C3"));
        confirma.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(MainActivity.dbSecoes.ExisteSecao("C3", 1));

        secoes().getOnItemLongClickListener().onItemLongClick(secoes(), null, 0, 0);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming this time removes the section and its count: section 1's total drops from 1
        // to 0.
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> secoes().getAdapter() != null && secoes().getCount() == 0);
        assertFalse(MainActivity.dbSecoes.ExisteSecao("C3", 1));
        assertEquals(0f, MainActivity.dbContagem.getTotalContSecao(1), 0);
    }

    @Test
    public void abrirPorToqueEPorLeituraDoNomeEAjuda() {
        entrar();
        abrirEmpresa("Loja Centro");
        activity.AjudaSecoes(null);
        assertTrue(mensagem(dialogo()).startsWith("CRIAR SEÇÃO:"));
        dialogo().dismiss();

        // After the help text, D4 is opened by touch. After finalizarContagem returns to the list,
        // scanning the name "D4" must open the same section again.
        abrirSecao("D4");
        assertEquals("D4", texto(R.id.txtContTitSec));
        activity.finalizarContagem(null);
        esperar(() -> secoes() != null && secoes().getAdapter() != null);
        escanear("D4");
        esperar(() -> activity.findViewById(R.id.txtContTitSec) != null);
        assertEquals("D4", texto(R.id.txtContTitSec));
    }

    @Test
    public void leiturasVaoParaONomeDaNovaSecaoEParaOFiltro() {
        contarEm("E5");
        voltarASecoes();
        activity.NovaSecao(null);
        // While the new-section form is open, a reading fills the name field instead of being
        // counted.
        escanear("F6");
        assertEquals("F6", texto(R.id.nSecName));

        voltarASecoes();
        shadowOf(secoes()).performItemClick(0);
        esperar(() -> activity.findViewById(R.id.edCodColetado) != null);
        // Three readings reach section 1 by three routes: the escanear helper, the draravel.SCAN
        // broadcast with a string extra, and a broadcast with a byte extra that ends in a newline.
        // All three must be stored.
        escanear("7891000100103");
        activity.sendBroadcast(new Intent("draravel.SCAN").putExtra("com.ubx.datawedge.data_string", "7891000200209"));
        idle();
        activity.sendBroadcast(new Intent("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA")
                .putExtra("EXTRA_BARCODE_DECODING_DATA", "7891000300305\n".getBytes()));
        idle();
        assertEquals(3, MainActivity.dbContagem.listContagem(1, false, false).size());

        activity.verContagemSecao(null);
        esperar(() -> ((android.widget.ListView) activity.findViewById(R.id.listContagemProdutos)).getAdapter() != null);
        // Of the three codes stored, only 7891000200209 contains "0200", so filtering by it leaves
        // one row.
        escanear("0200");
        esperar(() -> ((android.widget.ListView) activity.findViewById(R.id.listContagemProdutos)).getCount() == 1);
    }
}
