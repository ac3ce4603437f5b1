/*
 * Tests data exchange with the fake server for "Loja Centro": downloading products and packages,
 * uploading counts and products created on the device, re-sending a section after an edit, keeping
 * the screen responsive while the upload is blocked, and not marking a section sent when the
 * server is down. Server state is read back through loja() and api.dados, and the asserts compare
 * it with the local databases.
 */
package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EnvioTest extends AppTest {

    @Test
    public void baixarProdutosEEmbalagens() {
        entrar();
        abrirEmpresa("Loja Centro");
        menu(R.id.menu_baixar);
        esperarAviso("baixados 1 embalagens");
        // The download stores three products.
        assertEquals(3, MainActivity.dbProdutos.getTotalProdutos());

        // a package record that lacks a field leaves the packages database free for the next download
        JsonObject embalagem = loja().getAsJsonArray("embalagens").get(0).getAsJsonObject();
        // remove returns the field, so it can be put back for the third download.
        JsonElement quantidade = embalagem.remove("quantidade");
        menu(R.id.menu_baixar);
        // While the record lacks the field, no package is stored; after it is restored, the next
        // download stores one again.
        esperarAviso("baixados 0 embalagens");
        embalagem.add("quantidade", quantidade);
        menu(R.id.menu_baixar);
        esperarAviso("baixados 1 embalagens");

        abrirSecao("A1");
        // The package code is counted under its product code 7891000100103.
        escanear("17891000100100");
        assertEquals("1.0", texto(R.id.txtContTotSec));
        assertEquals("7891000100103", MainActivity.dbContagem.listContagem(1, false, false).get(0).getBarcode());
    }

    @Test
    public void enviarContagemEReenviarSecao() {
        entrar();
        abrirEmpresa("Loja Centro");
        // With product checks off, the unknown codes 111 and 222 are counted without registration.
        MainActivity.ValidarProdutos = false;
        abrirSecao("A1");
        escanear("111");
        escanear("222");
        // A product inserted locally waits in the not-uploaded list.
        MainActivity.dbProdutos.InserirProduto("Produto novo", "999");
        voltarASecoes();
        menu(R.id.menu_enviar);
        esperar(() -> "Todas as seções envidas com sucesso.".equals(mensagem(dialogo())));
        esperar(() -> secoes() != null && secoes().getCount() == 1 && ((Secoes) secoes().getItemAtPosition(0)).getEnviado());

        JsonObject loja = loja();
        JsonObject a1 = loja.getAsJsonObject("contagens").getAsJsonObject("A1");
        // Section A1 on the server holds one entry per record, keyed by the record's hash.
        assertEquals(2, a1.size());
        for (Contagem c : MainActivity.dbContagem.listContagem(1, false, false)) {
            assertTrue(a1.has(c.getHash()));
        }
        // After the upload, the server lists four products and none is left pending locally.
        assertEquals(4, loja.getAsJsonArray("produtos").size());
        assertTrue(MainActivity.dbProdutos.GetListProdutosNotUploaded().isEmpty());
        // The upload writes one backup file.
        File[] backup = new File(Environment.getExternalStorageDirectory(), "DraravelInventario/Backup").listFiles();
        assertEquals(1, backup.length);

        Contagem primeira = MainActivity.dbContagem.listContagem(1, false, false).get(0);
        MainActivity.dbContagem.UpdateRegistro(primeira.getId(), 5f);
        // A long press on the sent section offers to send it again; the negative button triggers
        // the resend.
        secoes().getOnItemLongClickListener().onItemLongClick(secoes(), null, 0, 0);
        AlertDialog reenviar = dialogo();
        reenviar.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits for a new dialog, because the old one may still carry the same message.
        esperar(() -> dialogo() != reenviar && "Todas as seções envidas com sucesso.".equals(mensagem(dialogo())));
        // Re-sending replaces the server entry with the same hash, so it now holds the edited
        // quantity of 5.
        assertEquals(5f, a1.get(primeira.getHash()).getAsJsonObject().get("qtd").getAsFloat(), 0f);
        assertTrue(MainActivity.dbContagem.getEnviado(1));
    }

    @Test
    public void envioLentoDeixaATelaLivre() throws Exception {
        entrar();
        abrirEmpresa("Loja Centro");
        MainActivity.ValidarProdutos = false;
        abrirSecao("A1");
        escanear("111");
        voltarASecoes();
        CountDownLatch presa = new CountDownLatch(1);
        CountDownLatch liberar = new CountDownLatch(1);
        // The thread holds the api lock for up to 3 s; presa makes sure the lock is taken before
        // sending starts.
        new Thread(() -> {
            synchronized (api) {
                presa.countDown();
                try {
                    liberar.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        presa.await();
        menu(R.id.menu_enviar);
        long inicio = System.currentTimeMillis();
        // Ten rounds of idle plus 50 ms. If sending blocked the main thread on the lock, these
        // rounds would take about 3 s and fail the 2000 ms check.
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(50);
        }
        long tempo = System.currentTimeMillis() - inicio;
        // Released before the assert, so the upload can finish and its message can be awaited.
        liberar.countDown();
        assertTrue("a tela ficou presa por " + tempo + " ms", tempo < 2000);
        esperar(() -> "Todas as seções envidas com sucesso.".equals(mensagem(dialogo())));
    }

    @Test
    public void quedaDaRedeComMaisDe1000RegistrosNaoMarcaASecaoComoEnviada() {
        entrar();
        abrirEmpresa("Loja Centro");
        abrirSecao("A1");
        voltarASecoes();
        // Inserts 1001 records and matching products, more than 1000, then stops the server so
        // every request fails.
        for (int i = 0; i < 1001; i++) {
            MainActivity.dbContagem.InserirContagem("789" + i, 1f, 1, "", "", "");
            MainActivity.dbProdutos.InserirProduto("Produto " + i, "789" + i);
        }
        api.stop();
        menu(R.id.menu_enviar);
        esperar(() -> "0 seções envidas com sucesso.".equals(mensagem(dialogo())));
        // With the network down, no section is reported as sent and all 1001 products stay
        // pending.
        assertFalse(MainActivity.dbContagem.getEnviado(1));
        assertEquals(1001, MainActivity.dbProdutos.GetListProdutosNotUploaded().size());
    }
}
