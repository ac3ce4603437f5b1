/*
 * Tests asset mode: a scanned code is counted at once, while a typed code needs a confirmation
 * dialog. Negative discards the reading, positive saves it with an empty observation, and neutral
 * first asks for an observation to store with it.
 */
package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;

import java.util.ArrayList;

public class PatrimonialTest extends AppTest {

    private ArrayList<Contagem> leituras() {
        return MainActivity.dbContagem.listContagem(1, false, false);
    }

    /**
     * Types the code and returns the confirmation dialog after checking that it names that code.
     */
    private AlertDialog confirmar(String codigo) {
        digitarEnter(R.id.edCodColetado, codigo);
        AlertDialog dialog = dialogo();
        assertEquals("Confirmar coleta produto: " + codigo, mensagem(dialog));
        return dialog;
    }

    @Test
    public void escaneadoContaEDigitadoPedeConfirmacao() {
        config().addProperty("ModoPatrimonio", 1);
        contarEm("P1");
        escanear("PAT-0001");
        assertEquals(1, leituras().size());
        assertEquals(1f, leituras().get(0).getQtd(), 0);

        confirmar("7891000100103").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling the confirmation writes nothing.
        assertEquals(1, leituras().size());

        confirmar("7891000100103").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, leituras().size());
        assertEquals("7891000100103", leituras().get(0).getBarcode());
        assertEquals("", leituras().get(0).getObs());

        confirmar("7891000200209").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog observacao = dialogo();
        campo(observacao).setText("sem plaqueta");
        observacao.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, leituras().size());
        assertEquals("7891000200209", leituras().get(0).getBarcode());
        assertEquals("sem plaqueta", leituras().get(0).getObs());
        // Three readings of one unit each give 3.0.
        assertEquals("3.0", texto(R.id.txtContTotSec));
    }
}
