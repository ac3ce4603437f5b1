/*
 * Tests counting on the main screen: how scanned or typed codes become count records, which inputs
 * are refused with which message, and how lot, extra field, typed quantity, observation and
 * keyboard options change that. Most tests call contarEm and then escanear. Several set
 * MainActivity static flags directly between scans and reset each flag after its block, so later
 * scans in the same test are unaffected. leituras() returns the records of section 1 newest first,
 * as the order of the asserts shows.
 */
package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.util.ArrayList;

public class ContagemTest extends AppTest {

    private ArrayList<Contagem> leituras() {
        return MainActivity.dbContagem.listContagem(1, false, false);
    }

    /** Reads the dialog's message and closes it. */
    private String aviso() {
        // Closing the dialog ensures it is not read again by the next check.
        AlertDialog dialog = dialogo();
        String texto = mensagem(dialog);
        dialog.dismiss();
        return texto;
    }

    @Test
    public void leituraPorCodigoCodigoInternoEEmbalagemAtualizaOsTotais() {
        contarEm("A1");
        escanear("7891000100103");
        // Internal code "200" resolves to product 7891000200209, and the package code on the next
        // line resolves to 7891000100103.
        digitarEnter(R.id.edCodColetado, "200");
        escanear("17891000100100");
        ArrayList<Contagem> leituras = leituras();
        assertEquals(3, leituras.size());
        assertEquals("7891000100103", leituras.get(0).getBarcode());
        assertEquals("7891000200209", leituras.get(1).getBarcode());
        assertEquals("7891000100103", leituras.get(2).getBarcode());
        assertEquals(1f, leituras.get(0).getQtd(), 0);
        // Three readings of one unit each give 3.0. The last product, 7891000100103, reaches 2.0
        // over its two readings.
        assertEquals("3.0", texto(R.id.txtContTotSec));
        assertEquals("7891000100103", texto(R.id.txtCodProd));
        assertEquals("Leite integral 1L", texto(R.id.txtProduto));
        assertEquals("2.0", texto(R.id.txQtdProd));
        // The code field is cleared after each read.
        assertEquals("", texto(R.id.edCodColetado));
    }

    @Test
    public void regrasDoCodigoDeBarras() {
        contarEm("A1");
        // A single space counts as an empty code.
        escanear(" ");
        assertEquals("Código de barras não pode ser vazio!", aviso());
        escanear("http://exemplo");
        assertEquals("Não é permitido ler código de barras com endereço URL!", aviso());
        // 201 copies of '7' go one character past the 200-character limit.
        escanear(new String(new char[201]).replace('\0', '7'));
        assertEquals("Código de barras muito longo tamanho máximo 200 caracteres", aviso());

        // With minimum and maximum both at 13, a 12-digit code and a 14-digit code are both
        // refused.
        MainActivity.ValidarTamanhoCod = true;
        MainActivity.ValidarTamanhoCodMin = 13;
        MainActivity.ValidarTamanhoCodMax = 13;
        escanear("789100010010");
        assertEquals("Código de barras fora do padrão aceito.", aviso());
        escanear("78910001001033");
        assertEquals("Código de barras fora do padrão aceito.", aviso());
        MainActivity.ValidarTamanhoCod = false;

        // The separator is a regular expression, so "\\|" matches a literal pipe. Column 1 is the
        // second part, so "LOTE9" has too few parts and "LOTE9|7891000100103" counts
        // 7891000100103.
        MainActivity.CodigoParticionado = true;
        MainActivity.CodigoParticionadoSeparador = "\\|";
        MainActivity.CodigoParticionadoColuna = 1;
        escanear("LOTE9");
        assertEquals("Código de barras particionado menor que o permitido", aviso());
        escanear("LOTE9|7891000100103");
        MainActivity.CodigoParticionado = false;

        // Stripping leading zeros turns "0007891000200209" into 7891000200209.
        MainActivity.RemoverZerosEsquerda = true;
        escanear("0007891000200209");
        MainActivity.RemoverZerosEsquerda = false;

        // Unique mode refuses 7891000100103 because the section already holds it.
        MainActivity.ValidarCodigoUnico = true;
        escanear("7891000100103");
        assertEquals("Coleta única, este produto já foi contabilizado!", aviso());
        MainActivity.ValidarCodigoUnico = false;

        // With product checks off and padding on, "123" is stored as ten zeros plus 123 and needs
        // no registration.
        MainActivity.ValidarProdutos = false;
        MainActivity.CompletarZerosEsquerda = true;
        escanear("123");
        ArrayList<Contagem> leituras = leituras();
        // Only three records exist, because every refused scan above wrote nothing.
        assertEquals(3, leituras.size());
        assertEquals("7891000100103", leituras.get(2).getBarcode());
        assertEquals("7891000200209", leituras.get(1).getBarcode());
        assertEquals("0000000000123", leituras.get(0).getBarcode());

        MainActivity.ValidarProdutos = true;
        // NaoCadastraProd refuses the unknown code 555 instead of opening the registration screen.
        MainActivity.NaoCadastraProd = true;
        escanear("555");
        assertEquals("Produto não cadastrado!", aviso());
    }

    @Test
    public void loteObrigatorioENumerico() {
        config().addProperty("HabilitarLote", 1);
        config().addProperty("LoteNumerico", 1);
        contarEm("A1");
        // With lot collection on, the scan after a product is taken as its lot, and the record
        // waits for it.
        escanear("7891000100103");
        escanear("");
        assertEquals("Coleta de lote habilitado!", aviso());
        // LoteNumerico refuses any lot with a non-digit.
        escanear("AB1");
        assertEquals("Apenas números são permitidos no lote!", aviso());
        escanear("42");
        // The single record is written only once a valid lot is given.
        assertEquals(1, leituras().size());
        assertEquals("42", leituras().get(0).getLoteextra());
        assertEquals("1.0", texto(R.id.txtQtdTotalLote));
        assertEquals("42", texto(R.id.txtLoteColeta));
    }

    @Test
    public void campoExtraTextoNumeroEData() {
        // CampoExtra 3 selects a date keyboard; the asserts below show 2 selects numbers and 1
        // selects text.
        config().addProperty("CampoExtra", 3);
        contarEm("A1");
        EditText extra = activity.findViewById(R.id.edExtraText);
        assertEquals(InputType.TYPE_CLASS_DATETIME, extra.getInputType());
        escanear("7891000100103");
        // Eight typed digits come back with slashes after the day and the month.
        extra.setText("25122026");
        assertEquals("25/12/2026", extra.getText().toString());
        digitarEnter(R.id.edExtraText, extra.getText().toString());
        assertEquals("25/12/2026", leituras().get(0).getCampoExtra());

        MainActivity.CampoExtra = 2;
        // Rebuilding the counting screen applies the new CampoExtra value to the field's input
        // type.
        activity.eMBackContagem(null);
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) activity.findViewById(R.id.edExtraText)).getInputType());
        MainActivity.CampoExtra = 1;
        activity.eMBackContagem(null);
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) activity.findViewById(R.id.edExtraText)).getInputType());
        escanear("7891000200209");
        // In text mode, the scan after a product fills its extra field.
        escanear("caixa aberta");
        assertEquals("caixa aberta", leituras().get(0).getCampoExtra());
    }

    @Test
    public void quantidadeDigitadaEntreZeroE99999() {
        contarEm("A1");
        // Switching off automatic quantity asks for confirmation; accepting enables the quantity
        // field.
        activity.findViewById(R.id.ck_auto_qtd).performClick();
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.edQuantidade).isEnabled());
        escanear("7891000100103");
        // Both 0 and 99999 are refused, and "x" cannot be parsed.
        escanear("0");
        assertEquals("Quantidade inválida", aviso());
        escanear("99999");
        assertEquals("Quantidade inválida", aviso());
        escanear("x");
        assertEquals("Erro ao converter quantidade!", aviso());
        // No refused quantity writes a record.
        assertTrue(leituras().isEmpty());
        // Decimal quantities are kept as typed: 12.5.
        digitarEnter(R.id.edQuantidade, "12.5");
        assertEquals(12.5f, leituras().get(0).getQtd(), 0);
        assertEquals("12.5", texto(R.id.txtContTotSec));
    }

    @Test
    public void observacaoDaColetaFicaComALeitura() {
        // With observations on, a scan writes nothing until the observation dialog is accepted,
        // and the typed text is stored as the record's obs.
        config().addProperty("ObsColeta", 1);
        contarEm("A1");
        escanear("7891000100103");
        assertTrue(leituras().isEmpty());
        AlertDialog obs = dialogo();
        campo(obs).setText("embalagem avariada");
        obs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("embalagem avariada", leituras().get(0).getObs());
        assertEquals("1.0", texto(R.id.txtContTotSec));
    }

    @Test
    public void tecladoAlternaEntreNumericoETexto() {
        contarEm("A1");
        EditText codigo = activity.findViewById(R.id.edCodColetado);
        assertEquals(InputType.TYPE_CLASS_TEXT, codigo.getInputType());
        // button5 switches the code field between a text keyboard and a number keyboard.
        activity.findViewById(R.id.button5).performClick();
        assertEquals(InputType.TYPE_CLASS_NUMBER, codigo.getInputType());
        activity.findViewById(R.id.button5).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, codigo.getInputType());

        // Turning manual entry off and rebuilding the screen hides the toggle and disables the
        // code field.
        MainActivity.EntradaManual = false;
        activity.eMBackContagem(null);
        assertEquals(View.GONE, activity.findViewById(R.id.button5).getVisibility());
        assertFalse(activity.findViewById(R.id.edCodColetado).isEnabled());
    }
}
