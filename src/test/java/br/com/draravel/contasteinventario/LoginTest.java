/*
 * Tests start-up and the session. It covers the login screen with its version, skipping login when
 * a token is saved in the UserToken file, saving the token after login, and the messages for a
 * wrong password and for no network. It also covers the license refusal dialog with its retry and
 * logout buttons, and the difference between logging out and closing the app.
 */
package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

public class LoginTest extends AppTest {

    @Test
    public void iniciaNaTelaDeLoginComAVersao() {
        iniciar();
        assertNotNull(activity.findViewById(R.id.btnEntrar));
        assertEquals("2.5.2", texto(R.id.txtVersao));
    }

    @Test
    public void comTokenSalvoVaiDiretoParaAsEmpresas() throws Exception {
        // Gets a token straight from the fake API and writes it to the private UserToken file
        // before the activity starts, so start-up finds it.
        MainActivity.AppToken = null;
        String token = ApiClient.post("login", "email=demo%40example.com&senha=1234");
        try (FileOutputStream arquivo = RuntimeEnvironment.getApplication().openFileOutput("UserToken", Context.MODE_PRIVATE)) {
            arquivo.write(token.getBytes());
        }
        iniciar();
        esperar(() -> spinner() != null && spinner().getCount() == 2);
        assertEquals("Loja Centro", spinner().getItemAtPosition(0).toString());
    }

    @Test
    public void entraESalvaOToken() throws Exception {
        entrar();
        String salvo = new String(Files.readAllBytes(activity.getFileStreamPath("UserToken").toPath()));
        // The saved file holds the same token the app keeps in memory.
        assertEquals(MainActivity.AppToken, salvo);
        assertTrue(salvo.length() > 10);
    }

    @Test
    public void senhaErradaOuSemRedeDizemPorque() {
        iniciar();
        digitar(R.id.loginEmail, "demo@example.com");
        digitar(R.id.loginSenha, "errada");
        activity.findViewById(R.id.btnEntrar).performClick();
        esperar(() -> mostra("Usuário ou senha inválido."));
        // After a failed login, the button is enabled again for another try.
        assertTrue(activity.findViewById(R.id.btnEntrar).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next attempt report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btnEntrar).performClick();
        esperar(() -> mostra("Verifique sua conexão com a internet."));
    }

    @Test
    public void licencaRecusadaMostraSairERecarregar() {
        entrar();
        // After login, the server has no license for this device, so the refusal dialog stays
        // open.
        AlertDialog licenca = dialogo();
        assertEquals("Licença não encontrada para este dispositivo.", mensagem(licenca));
        assertTrue(licenca.isShowing());

        // The positive button retries and shows a new dialog with the same refusal.
        licenca.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog denovo = dialogo();
        assertNotSame(licenca, denovo);
        assertEquals("Licença não encontrada para este dispositivo.", mensagem(denovo));

        // The negative button logs out: back to login, token cleared and UserToken emptied.
        denovo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(activity.findViewById(R.id.btnEntrar));
        assertEquals(null, MainActivity.AppToken);
        assertEquals(0, activity.getFileStreamPath("UserToken").length());
    }

    @Test
    public void sairEFechar() {
        entrar();
        // Logging out returns to the login screen without finishing the activity; only closeApp
        // finishes it.
        activity.AppLogout(null);
        assertNotNull(activity.findViewById(R.id.btnEntrar));
        assertEquals("2.5.2", texto(R.id.txtVersao));
        assertFalse(activity.isFinishing());
        activity.closeApp(null);
        assertTrue(activity.isFinishing());
    }
}
