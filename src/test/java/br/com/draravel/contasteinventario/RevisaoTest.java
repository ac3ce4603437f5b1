/*
 * Tests the screen that reviews a section's counts. Rows are grouped by product by default and can
 * be ungrouped, filtered by code, edited and deleted. Finalizing the section writes the counts to
 * a text file on external storage. linha builds a row view from the list's adapter so its text can
 * be read as it would appear on screen.
 */
package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class RevisaoTest extends AppTest {

    private ListView lista() {
        return activity.findViewById(R.id.listContagemProdutos);
    }

    private String linha(int posicao, int texto) {
        // Passing null as the recycled view makes the adapter build a new row for the position
        // each time.
        return ((TextView) lista().getAdapter().getView(posicao, null, lista()).findViewById(texto)).getText().toString();
    }

    @Test
    public void revisaoAgrupaDesagrupaFiltraEditaEApaga() {
        contarEm("A1");
        escanear("7891000100103");
        escanear("7891000100103");
        escanear("7891000200209");
        activity.verContagemSecao(null);
        esperar(() -> lista().getAdapter() != null);
        // Grouped, the three readings make two rows, and the first totals 2.0.
        assertEquals(2, lista().getCount());
        assertEquals("Quantidade: 2.0", linha(0, android.R.id.text2));

        // Ungrouping lists each reading, newest first, and the button label changes to AGRUPAR.
        activity.findViewById(R.id.btnAgrupar).performClick();
        esperar(() -> lista().getCount() == 3);
        assertEquals("AGRUPAR", ((Button) activity.findViewById(R.id.btnAgrupar)).getText().toString());
        assertEquals("Café torrado 500g - 7891000200209", linha(0, android.R.id.text1));

        ((android.widget.EditText) activity.findViewById(R.id.searchContagem)).setText("0200");
        // The filter "0200" leaves only the reading of 7891000200209.
        esperar(() -> lista().getCount() == 1);
        // Marking the section sent first shows that an edit clears the sent flag.
        MainActivity.dbContagem.setEnviadoContagem(1);
        lista().getOnItemClickListener().onItemClick(lista(), lista().getAdapter().getView(0, null, lista()), 0, 0);
        campo(dialogo()).setText("7");
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Contagem editada = MainActivity.dbContagem.listContagemFiltro("0200", 1, false).get(0);
        assertEquals(7f, editada.getQtd(), 0);
        assertTrue(!editada.getEnviado());
        assertTrue(linha(0, android.R.id.text2).contains("Não enviado"));

        // On the second tap, the negative button leads to a delete confirmation, which the
        // positive button accepts.
        lista().getOnItemClickListener().onItemClick(lista(), lista().getAdapter().getView(0, null, lista()), 0, 0);
        dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, lista().getCount());
        // Only the filtered reading is deleted; the other two remain.
        assertEquals(2, MainActivity.dbContagem.listContagem(1, false, false).size());
    }

    @Test
    public void finalizarGravaAContagemNoArmazenamentoExterno() throws Exception {
        contarEm("A1");
        escanear("7891000100103");
        escanear("7891000200209");
        activity.finalizarContagem(null);
        File arquivo = new File(Environment.getExternalStorageDirectory(), "DraravelInventario/Loja Centro_Contagem.txt");
        esperar(() -> secoes() != null && arquivo.length() > 0);
        String texto = new String(Files.readAllBytes(arquivo.toPath()), "UTF-8");
        // Each line reads code;name;quantity;section;device id, newest reading first.
        assertTrue(texto.startsWith("7891000200209;Café torrado 500g;1.0;A1;" + MainActivity.deviceId + "\n"));
        assertTrue(texto.contains("7891000100103;Leite integral 1L;1.0;A1;"));
    }
}
