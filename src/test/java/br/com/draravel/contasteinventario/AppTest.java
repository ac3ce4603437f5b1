package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import com.google.gson.JsonObject;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * What the tests share: the API stand-in on 127.0.0.1 with its data file, the permissions, the
 * battery, and MainActivity started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer api;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void iniciarApi() throws Exception {
        api = new ApiServer(0, new FileReader("stubs/apiserver/dados.json", StandardCharsets.UTF_8));
        System.setProperty("contasteinventario.api", api.url());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bateria(80);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity.dbLicenca = null;
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void pararApi() {
        api.stop();
    }

    protected void bateria(int nivel) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, nivel).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    protected MainActivity iniciar() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Signs in as the data file's user and waits for the company list. */
    protected MainActivity entrar() {
        iniciar();
        digitar(R.id.loginEmail, "demo@example.com");
        digitar(R.id.loginSenha, "1234");
        activity.findViewById(R.id.btnEntrar).performClick();
        esperar(() -> spinner() != null && spinner().getCount() > 0);
        return activity;
    }

    protected Spinner spinner() {
        return activity.findViewById(R.id.spinnerEmpresas);
    }

    protected void digitar(int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    /** Picks the company in the spinner, opens it and waits for the sections screen. */
    protected void abrirEmpresa(String nome) {
        for (int i = 0; i < spinner().getCount(); i++) {
            if (spinner().getItemAtPosition(i).toString().equals(nome)) spinner().setSelection(i);
        }
        idle();
        activity.findViewById(R.id.setEmpresa).performClick();
        esperar(() -> secoes() != null && secoes().getAdapter() != null);
    }

    protected ListView secoes() {
        return activity.findViewById(R.id.ListSecoes);
    }

    /** Creates a section on the sections screen, taps it and waits for the counting screen. */
    protected void abrirSecao(String nome) {
        activity.NovaSecao(null);
        digitar(R.id.nSecName, nome);
        activity.GravarSecao(null);
        esperar(() -> secoes() != null && secoes().getCount() > 0);
        for (int i = 0; i < secoes().getCount(); i++) {
            if (((Secoes) secoes().getItemAtPosition(i)).getName().equals(nome)) shadowOf(secoes()).performItemClick(i);
        }
        esperar(() -> activity.findViewById(R.id.edCodColetado) != null);
    }

    /** Goes back to the sections screen and waits for its list. */
    protected void voltarASecoes() {
        activity.backToSecoes(null);
        esperar(() -> secoes().getAdapter() != null);
    }

    /** Loja Centro as the stand-in holds it. */
    protected JsonObject loja() {
        return api.dados.getAsJsonArray("empresas").get(0).getAsJsonObject();
    }

    /** The settings the stand-in sends for Loja Centro. */
    protected JsonObject config() {
        return loja().getAsJsonObject("configuracoes");
    }

    protected void menu(int item) {
        activity.findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Signs in, opens Loja Centro, downloads its products and packages and opens the section. */
    protected void contarEm(String secao) {
        entrar();
        abrirEmpresa("Loja Centro");
        menu(R.id.menu_baixar);
        esperarAviso("embalagens com sucesso");
        abrirSecao(secao);
    }

    /** Types into a field and presses ENTER on it. */
    protected void digitarEnter(int id, String texto) {
        digitar(id, texto);
        View campo = activity.findViewById(id);
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** A scan as a DataWedge profile broadcasts it. */
    protected void escanear(String codigo) {
        activity.sendBroadcast(new Intent("draravel.SCAN").putExtra("com.symbol.datawedge.data_string", codigo));
        idle();
    }

    protected String texto(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    protected static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condicao.getAsBoolean()) return;
            if (System.currentTimeMillis() > fim) fail("condição não atingida");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for a Snackbar; one that replaces another shows only as the clock moves. */
    protected void esperarAviso(String texto) {
        esperar(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return mostra(texto);
        });
    }

    /** Whether a view on screen shows this text. */
    protected boolean mostra(String texto) {
        return encontrar(activity.getWindow().getDecorView(), texto) != null;
    }

    protected static TextView encontrar(View view, String texto) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(texto)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView achado = encontrar(((ViewGroup) view).getChildAt(i), texto);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    /** The text field of a dialog built with setView. */
    protected static EditText campo(AlertDialog dialog) {
        return (EditText) encontrar(dialog.getWindow().getDecorView(), EditText.class);
    }

    protected static View encontrar(View view, Class<?> tipo) {
        if (tipo.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View achado = encontrar(((ViewGroup) view).getChildAt(i), tipo);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    protected static AlertDialog dialogo() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    protected static String mensagem(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
