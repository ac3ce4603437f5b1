package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;

public class EnvioTest extends AppTest {

    @Test
    public void baixarProdutosEEmbalagens() {
        entrar();
        abrirEmpresa("Loja Centro");
        menu(R.id.menu_baixar);
        esperarAviso("baixados 1 embalagens");
        assertEquals(3, MainActivity.dbProdutos.getTotalProdutos());

        abrirSecao("A1");
        escanear("17891000100100");
        assertEquals("1.0", texto(R.id.txtContTotSec));
        assertEquals("7891000100103", MainActivity.dbContagem.listContagem(1, false, false).get(0).getBarcode());
    }

    @Test
    public void enviarContagemEReenviarSecao() {
        entrar();
        abrirEmpresa("Loja Centro");
        MainActivity.ValidarProdutos = false;
        abrirSecao("A1");
        escanear("111");
        escanear("222");
        MainActivity.dbProdutos.InserirProduto("Produto novo", "999");
        voltarASecoes();
        menu(R.id.menu_enviar);
        esperar(() -> "Todas as seções envidas com sucesso.".equals(mensagem(dialogo())));
        esperar(() -> secoes() != null && secoes().getCount() == 1 && ((Secoes) secoes().getItemAtPosition(0)).getEnviado());

        JsonObject loja = api.dados.getAsJsonArray("empresas").get(0).getAsJsonObject();
        JsonObject a1 = loja.getAsJsonObject("contagens").getAsJsonObject("A1");
        assertEquals(2, a1.size());
        for (Contagem c : MainActivity.dbContagem.listContagem(1, false, false)) {
            assertTrue(a1.has(c.getHash()));
        }
        assertEquals(4, loja.getAsJsonArray("produtos").size());
        assertTrue(MainActivity.dbProdutos.GetListProdutosNotUploaded().isEmpty());
        File[] backup = new File(Environment.getExternalStorageDirectory(), "DraravelInventario/Backup").listFiles();
        assertEquals(1, backup.length);

        Contagem primeira = MainActivity.dbContagem.listContagem(1, false, false).get(0);
        MainActivity.dbContagem.UpdateRegistro(primeira.getId(), 5f);
        secoes().getOnItemLongClickListener().onItemLongClick(secoes(), null, 0, 0);
        dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        esperar(() -> a1.get(primeira.getHash()).getAsJsonObject().get("qtd").getAsFloat() == 5f);
        assertTrue(MainActivity.dbContagem.getEnviado(1));
    }
}
