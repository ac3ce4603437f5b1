/*
 * Tests the company list after login. The list is loaded from the fake API data in api.dados, so
 * changes made there are what the app sees on its next request. Other tests create a company whose
 * log reaches the server later through the TasksWorker queue, save the settings screen to
 * SharedPreferences, open a company with its configuration, and refuse to open one without
 * phone-state permission. esperar is used wherever the result arrives asynchronously.
 */
package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class EmpresasTest extends AppTest {

    @Test
    public void listaDeEmpresasEAtualizar() {
        entrar();
        // The user starts with two companies; "Depósito Norte" is the second.
        assertEquals(2, spinner().getCount());
        assertEquals("Depósito Norte", spinner().getItemAtPosition(1).toString());

        JsonObject nova = new JsonObject();
        nova.addProperty("empresa_id", 7);
        nova.addProperty("empresa", "Filial Sul");
        // Adds company 7 to the server's list and links it to the first user's company ids.
        api.dados.getAsJsonArray("empresas").add(nova);
        api.dados.getAsJsonArray("usuarios").get(0).getAsJsonObject().getAsJsonArray("empresas").add(7);
        activity.atualizaEmpresa(null);
        esperar(() -> spinner() != null && spinner().getCount() == 3);
        assertEquals("Filial Sul", spinner().getItemAtPosition(2).toString());
    }

    @Test
    public void novaEmpresaApareceNaListaEOLogChegaPeloTasksWorker() {
        entrar();
        activity.NovaEmpresa(null);
        digitar(R.id.eTxtnEmp, "Loja Praia");
        activity.findViewById(R.id.btnGravarNEmp).performClick();
        esperar(() -> spinner() != null && spinner().getCount() == 3);
        assertEquals("Loja Praia", spinner().getItemAtPosition(2).toString());
        // Creating the company queues one log task in dbTasks instead of sending it at once.
        assertEquals(1, MainActivity.dbTasks.listTasks().size());

        // Advancing the main looper by TasksWorker.INTERVALO, converted from milliseconds to
        // seconds, lets the worker run once. It posts the log and empties the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(TasksWorker.INTERVALO / 1000));
        JsonArray logs = api.dados.getAsJsonArray("logs");
        assertEquals(1, logs.size());
        assertEquals("Novo inventário", logs.get(0).getAsJsonObject().get("titulo").getAsString());
        assertEquals("Criação do inventario: Loja Praia", logs.get(0).getAsJsonObject().get("mensagem").getAsString());
        assertTrue(MainActivity.dbTasks.listTasks().isEmpty());
    }

    @Test
    public void configuracoesPersistem() {
        entrar();
        // The settings screen writes the two switches to the DRARAVEL_CONFIG preferences when
        // btVoltar is pressed.
        activity.abrirConfiguracao(null);
        ((Switch) activity.findViewById(R.id.swtPatrimonial)).setChecked(true);
        ((Switch) activity.findViewById(R.id.swtLeituraContinua)).setChecked(true);
        activity.findViewById(R.id.btVoltar).performClick();
        esperar(() -> spinner() != null);
        SharedPreferences pref = activity.getSharedPreferences("DRARAVEL_CONFIG", 0);
        assertTrue(pref.getBoolean("PATRIMONIAL", false));
        assertTrue(pref.getBoolean("LEITURA_CONTINUA", false));

        // Destroying the activity and clearing the static flag shows that a fresh start reads the
        // value back from preferences.
        controller.pause().stop().destroy();
        MainActivity.modo_patrimonial = false;
        iniciar();
        assertTrue(MainActivity.modo_patrimonial);
        activity.abrirConfiguracao(null);
        assertTrue(((Switch) activity.findViewById(R.id.swtLeituraContinua)).isChecked());
    }

    @Test
    public void abrirEmpresaCarregaSuasConfiguracoes() {
        entrar();
        abrirEmpresa("Depósito Norte");
        assertEquals("Depósito Norte", texto(R.id.text_toolbar));
        // Opening the company applies its server configuration: lot collection on and product
        // database version 1. The lot field then shows in the section.
        assertTrue(MainActivity.HabilitarLote);
        assertEquals(Integer.valueOf(1), activity.db_produto_versao);
        abrirSecao("A1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edLoteText).getVisibility());
    }

    @Test
    public void abrirSemPermissaoDizPorque() {
        // With deviceId cleared and READ_PHONE_STATE denied, opening a company shows the
        // permission message and no section list.
        MainActivity.deviceId = null;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        entrar();
        activity.setEmpresa(null);
        esperar(() -> mostra("Você precisa concender acesso as permissões."));
        assertNull(activity.findViewById(R.id.ListSecoes));
    }
}
