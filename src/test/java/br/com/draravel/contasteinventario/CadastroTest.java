/*
 * Tests the path where a barcode missing from the product database makes MainActivity start
 * CadastraProduto for a result, and checks what that registration screen saves and how it refuses
 * incomplete input. abrirCadastro scans a code, takes the intent MainActivity started, and builds
 * CadastraProduto from that same intent, so the screen gets exactly the extras MainActivity sent.
 * The two activities are built separately, so incluirAceito hands the screen's result back to
 * MainActivity by hand. Each test then checks the shared static MainActivity databases and the
 * section total on screen.
 */
package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class CadastroTest extends AppTest {

    /**
     * Registration activity built by the last abrirCadastro call; it is null until then, so
     * preencher and both incluir helpers need abrirCadastro to run first.
     */
    private CadastraProduto cadastro;

    /** Scans an unknown barcode and opens the registration screen that MainActivity asked for. */
    private void abrirCadastro(String barcode) {
        abrirCadastro(barcode, barcode);
    }

    /**
     * lido is what gets scanned and barcode is what the registration screen must show. They differ
     * when configuration rewrites the code, for example "4455" padded to "0000004455".
     */
    private void abrirCadastro(String lido, String barcode) {
        escanear(lido);
        // Takes the pending request. If the scan matched a known product, nothing was started,
        // pedido is null and the next line throws.
        ShadowActivity.IntentForResult pedido = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CadastraProduto.class.getName(), pedido.intent.getComponent().getClassName());
        // setup() runs the create, start and resume steps, so the views exist before findViewById
        // is called.
        cadastro = Robolectric.buildActivity(CadastraProduto.class, pedido.intent).setup().get();
        assertEquals(barcode, ((android.widget.TextView) cadastro.findViewById(R.id.txtCodProduto)).getText().toString());
    }

    private void preencher(int id, String texto) {
        ((EditText) cadastro.findViewById(id)).setText(texto);
    }

    /** Saves the product and hands the registration screen's result back to MainActivity. */
    private void incluirAceito() {
        cadastro.findViewById(R.id.btnIncluirProduto).performClick();
        assertTrue(cadastro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cadastro).getResultCode());
        // The requesting intent names CadastraProduto, which ties the result to the registration
        // request. The result intent carries what the screen saved.
        shadowOf(activity).receiveResult(new Intent(activity, CadastraProduto.class), Activity.RESULT_OK, shadowOf(cadastro).getResultIntent());
        // Lets the main looper run what MainActivity queued in response to the result, such as
        // refreshing the section total.
        idle();
    }

    private String incluirRecusado() {
        cadastro.findViewById(R.id.btnIncluirProduto).performClick();
        // A refused save must leave the screen open; only the dialog explains why.
        assertTrue(!cadastro.isFinishing());
        String texto = mensagem(dialogo());
        // Closing the dialog ensures the next refusal's dialog is the one read.
        dialogo().dismiss();
        return texto;
    }

    @Test
    public void produtoDesconhecidoECadastradoComSuaPrimeiraContagem() {
        contarEm("A1");
        abrirCadastro("7890000000001");
        preencher(R.id.txtNProdCad, "Sabão em pó 1kg");
        preencher(R.id.txtNumbQtdInc, "4");
        incluirAceito();

        assertEquals("Sabão em pó 1kg", MainActivity.dbProdutos.ConsultarProduto("7890000000001").getProduto());
        // A product created on the device counts as not yet uploaded.
        assertEquals(1, MainActivity.dbProdutos.GetListProdutosNotUploaded().size());
        Contagem leitura = MainActivity.dbContagem.listContagem(1, false, false).get(0);
        assertEquals("7890000000001", leitura.getBarcode());
        assertEquals(4f, leitura.getQtd(), 0);
        // The total comes from the quantity typed on the registration screen.
        assertEquals("4.0", texto(R.id.txtContTotSec));
        escanear("7890000000001");
        // Scanning the now-known code adds one more unit without a new registration: 4 + 1 = 5.0.
        assertEquals("5.0", texto(R.id.txtContTotSec));
    }

    @Test
    public void produtoDesconhecidoECadastradoComOCodigoJaCompletadoComZeros() {
        // With padding on and a size of 10, "4455" becomes six zeros plus four digits,
        // "0000004455".
        config().addProperty("CompletarZerosEsquerda", 1);
        config().addProperty("CompletarZerosEsquerdaTam", 10);
        contarEm("A1");
        abrirCadastro("4455", "0000004455");
        preencher(R.id.txtNProdCad, "Esponja");
        preencher(R.id.txtNumbQtdInc, "1");
        incluirAceito();

        escanear("4455");
        // No second registration request is made, because the padded code now finds the product.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Esponja", MainActivity.dbProdutos.ConsultarProduto("0000004455").getProduto());
        // 1 from the registration plus 1 from this rescan gives 2.0.
        assertEquals("2.0", texto(R.id.txtContTotSec));
    }

    @Test
    public void cadastroRecusaNomeQuantidadeLoteEExtraFaltando() {
        // Turning on both lot and extra field makes the lot field visible and both fields
        // mandatory on the registration screen.
        config().addProperty("HabilitarLote", 1);
        config().addProperty("CampoExtra", 1);
        contarEm("A1");
        abrirCadastro("7890000000002");
        assertEquals(View.VISIBLE, cadastro.findViewById(R.id.txtLoteNaoCad).getVisibility());
        // The checks run in this order: quantity (empty, then zero), name, lot, extra field. Each
        // refusal keeps the screen open.
        assertEquals("Quantidade inválida", incluirRecusado());
        preencher(R.id.txtNumbQtdInc, "0");
        assertEquals("Quantidade inválida", incluirRecusado());
        preencher(R.id.txtNumbQtdInc, "2");
        assertEquals("Nome do produto inválidao", incluirRecusado());
        preencher(R.id.txtNProdCad, "Detergente");
        assertEquals("O campo de lote é obrigatório!", incluirRecusado());
        preencher(R.id.txtLoteNaoCad, "L1");
        assertEquals("O campo de informações extra é obrigatório!", incluirRecusado());
        // While any check fails, neither a product nor a count record is written.
        assertNull(MainActivity.dbProdutos.ConsultarProduto("7890000000002"));
        assertTrue(MainActivity.dbContagem.listContagem(1, false, false).isEmpty());

        preencher(R.id.edCampoExtra, "vitrine");
        // Clicks directly instead of using incluirAceito, because only the saved count record is
        // inspected here.
        cadastro.findViewById(R.id.btnIncluirProduto).performClick();
        assertTrue(cadastro.isFinishing());
        Contagem leitura = MainActivity.dbContagem.listContagem(1, false, false).get(0);
        assertEquals("L1", leitura.getLoteextra());
        assertEquals("vitrine", leitura.getCampoExtra());
    }
}
