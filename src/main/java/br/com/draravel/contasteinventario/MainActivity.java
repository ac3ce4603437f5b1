/*
 * Runs a handheld inventory-counting app on one activity, swapping screens with setContentView:
 * login, company choice, configuration and catalogue download, section lists, and a counting
 * screen whose reads are validated and saved to per-company local databases. Static fields hold
 * the configuration flags, the open database helpers, the running totals maps and the reading in
 * progress. Scans arrive through ReceiveBarcode or mReceiver, and statusLaser routes each one to
 * the field expected next. setEmpresa must open the per-company databases before section or
 * counting screens run, and goToSelectEmpresa closes them. Counts and new products upload in
 * batches of 1000 from worker threads.
 */
package br.com.draravel.contasteinventario;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ListenerBarcode so a scanner library can push reads through ReceiveBarcode; that path
 * and the mReceiver broadcast receiver both end in scannerBarcode, which dispatches the read
 * according to statusLaser.
 */
public class MainActivity extends AppCompatActivity implements ListenerBarcode {
    /**
     * Identifier derived from hashes of ANDROID_ID and telephony values once READ_PHONE_STATE is
     * granted; it stays null until then, setEmpresa refuses to continue while it is null, and it
     * is sent as the "mac" parameter in ValidarTask and written into every exported text line.
     */
    public static String deviceId;
    /**
     * Session token: read from the private file "UserToken" at start-up or set from the login
     * response, then appended to the form data of the licence, version, company and login-related
     * requests.
     */
    public static String AppToken;
    /**
     * Id of the company whose databases are open; setEmpresa copies EmpresaIDSelected here before
     * building the per-company database names, and the catalogue downloads use it as their company
     * parameter.
     */
    public static Integer db_empresa_id;
    /**
     * Running quantity per product and lot, keyed as barcode + "-" + lot; a read of "789" with lot
     * "L1" lands under "789-L1", and a read with no lot under "789-". carregaContagemTela adds
     * each saved quantity to it.
     */
    public static Map<String, Float> mapProdutosLoteQtd = new HashMap<>();
    /**
     * Running quantity per normalised barcode for the open section; setProdutoBarcode shows it
     * next to a product when it is read and carregaContagemTela adds to it after each saved read.
     */
    public static Map<String, Float> mapProdutosQtd = new HashMap<>();
    /**
     * Running total per local section id, shown in txtContTotSec; like the other two maps it is
     * cleared by reloadMapsTotais and by setEmpresa.
     */
    public static Map<Integer, Float> mapSecaoQtd = new HashMap<>();
    /**
     * When true, getProdutoCodBarras splits the raw read with CodigoParticionadoSeparador and
     * keeps the element at CodigoParticionadoColuna (zero-based); the separator is used as a
     * String.split regular expression, so characters such as "|" must be escaped in it.
     */
    static boolean CodigoParticionado = false;
    static String CodigoParticionadoSeparador = "";
    static Integer CodigoParticionadoColuna = 0;
    /**
     * When true and not in patrimonial mode, a read must resolve to a product through barcode,
     * internal code or packaging; when false, any code is accepted as a product named after
     * itself.
     */
    static boolean ValidarProdutos = true;
    /**
     * Length gate on the trimmed code, inclusive at both ends: with min 4 and max 8, "123" and
     * "123456789" are rejected while "1234" and "12345678" pass.
     */
    static boolean ValidarTamanhoCod = false;
    static Integer ValidarTamanhoCodMin = 4;
    static Integer ValidarTamanhoCodMax = 8;
    /**
     * Left-pads shorter codes with zeros to CompletarZerosEsquerdaTam characters; with the default
     * 13, "789" becomes "0000000000789" (ten zeros plus three digits).
     */
    static boolean CompletarZerosEsquerda = false;
    static Integer CompletarZerosEsquerdaTam = 13;
    /**
     * Strips leading zeros but keeps a lone zero, so "000123" becomes "123" and "000" becomes "0";
     * it runs before the padding step when both are on.
     */
    static boolean RemoverZerosEsquerda = false;
    /**
     * When true, a code already present in the open count database is rejected, giving one read
     * per product.
     */
    static boolean ValidarCodigoUnico = false;
    /**
     * Static handler whose what-0 messages are removed when the battery check shuts the app down.
     */
    static final Handler taskshandler = new Handler();
    /**
     * Controls whether the code field accepts typing; when false the counting screen also hides
     * button5.
     */
    static boolean EntradaManual = true;
    /**
     * When true, rows in the ungrouped count list open the edit and delete dialog on tap.
     */
    static boolean ManutencaoContagem = true;
    /**
     * Enables lot entry: the lot widgets become visible, validaLote demands a lot, and
     * irProximoCampo inserts the lot step after the barcode.
     */
    static boolean HabilitarLote = false;
    /**
     * Extra field mode: 0 hides it, 1 is free text, 2 is numeric, 3 is a date typed with an
     * automatic DD/MM/YYYY mask; any value above 0 makes the field mandatory at save time.
     */
    static int CampoExtra = 0;
    /**
     * With lots enabled, restricts lots to digits both in the keyboard offered and in validaLote.
     */
    static boolean LoteNumerico = false;
    /**
     * When true, an unknown product ends in an error instead of opening the CadastraProduto
     * registration screen.
     */
    static boolean NaoCadastraProd = false;
    /**
     * When true, the final step of a reading opens solicitaObservacao before saving instead of
     * saving at once.
     */
    static boolean ObsColeta = false;
    /**
     * Picks the numeric keyboard for the code field when the counting screen is built;
     * changeTecladoCodManual flips it afterwards.
     */
    static boolean TecladoNumerico = false;
    /**
     * When true, the scanner stays enabled while the quantity field has focus and a scanned value
     * is parsed as the quantity.
     */
    static boolean LaserQtd = false;
    /**
     * Shared database helpers: dbEmpresas and dbTasks are opened in onCreate, the per-company ones
     * in setEmpresa with names prefixed by the company id.
     */
    static DBEmpresas dbEmpresas;
    static DBProdutos dbProdutos;
    static DBSecoes dbSecoes;
    static DBContagem dbContagem;
    static DBTasks dbTasks;
    static DBVersion dbVersion;
    /**
     * Parts of the reading in progress; mostraViewContagem resets them, the key and focus
     * listeners fill them, and processaColeta saves them once irProximoCampo reaches the nenhum
     * state.
     */
    public static String barcodeAtual = "";
    static String loteAtual = "";
    static String extraAtual = "";
    /**
     * Quantity of the current reading; stays 1 while automatic quantity is on and is reset to 1
     * after the product registration screen returns.
     */
    static float qtdAtual = 1;
    static DBConfiguracoes dbConfiguracoes;
    static DBEmbalagem dbEmbalagens;
    static DBLicenca dbLicenca;
    /**
     * Patrimonial (asset) mode, persisted under Constants.PATRIMONIAL; it swaps the counting
     * screen for the patrimonial one, skips lot validation and product lookup rules in
     * getProdutoCodBarras, and sends irProximoCampo straight to saving.
     */
    static boolean modo_patrimonial;
    /**
     * Continuous-reading preference, persisted under Constants.LEITURA_CONTINUA and toggled on the
     * configuration screen.
     */
    static boolean leitura_continua;
    /**
     * Sequence numbers sent in Constants.EXTRA_INT_DATA3 with the open and close scanner
     * broadcasts.
     */
    private static final int SEQ_BARCODE_OPEN = 100;
    private static final int SEQ_BARCODE_CLOSE = 200;
    /**
     * Sentinel meaning the scanner is closed; initialize and bbpause store it in mCurrentStatus,
     * and resetCurrentView will not reopen when the saved status equals it.
     */
    private static final String STATUS_CLOSE = "STATUS_CLOSE";
    /**
     * Static reference to the running activity, set first thing in onCreate so getContext works
     * from tasks and static helpers.
     */
    private static MainActivity mContext;
    SharedPreferences pref;
    private String androidId;
    private String tmDevice;
    private String tmSerial;
    private Spinner ListEmpresas;
    private Button mBtnLogin;
    private EditText mEmailLogin;
    private EditText mSenhaLogin;
    private Integer EmpresaIDSelected;
    private String EmpresaSelected;
    private String SecaoSelected;
    private Integer SecaoIDSelected;
    private Button mSetEmpresa;
    private TextView txtSecoesProd;
    private TextView txtVersao;
    /**
     * TelephonyManager used for the device and SIM identifiers below Android O.
     */
    private TelephonyManager tm;
    /**
     * True while the no-internet snackbar from resultsGravarEmpresa is on screen, so repeated
     * failures do not stack snackbars; it is cleared when that snackbar times out.
     */
    private boolean SnackBarThread;
    private boolean ContagemInView = false;
    private boolean SecoesInView = false;
    /**
     * Set while the count list screen is shown; the runnables posted by the list, grouping and
     * filter code return early when it is false, because the views they look up belong to that
     * layout.
     */
    private boolean ViewContagemInView = false;
    /**
     * Request code for the permission request; it has the same value as REQUEST_CODE_CAD_PROD,
     * which is harmless because permission results and activity results arrive in different
     * callbacks.
     */
    private final int REQUEST_PERMISSIONS = 1;
    final public static int REQUEST_CODE_CAD_PROD = 1;
    /**
     * Automatic quantity: while true the quantity field holds 1.0 and is disabled, which also
     * makes irProximoCampo skip the quantity step.
     */
    private boolean contagemAuto = true;
    private boolean NovaSecaoInView = false;
    private boolean alertando = false;
    /**
     * Handlers on the main looper: one delays the section refresh, one repeats the battery check.
     */
    final Handler handlerAutoUpdateSecoes = new Handler();
    final Handler handlerBattery = new Handler();
    final Handler handlerSyncStatus = new Handler();
    /**
     * Counting rows and sections kept as fields; the section list code works from local lists
     * passed into adapters.
     */
    private ArrayList<Contagem> arrContagem = new ArrayList<Contagem>();
    private ArrayList<Secoes> arrSecoes = new ArrayList<Secoes>();
    /**
     * Reset to false once IniciarContagemScanner has built the counting screen.
     */
    private boolean iniciandoSecao = false;
    /**
     * Server version numbers filled by VerificarVersaoDB, and obter_produtos set when the local
     * product version is behind the server's.
     */
    public Integer db_produto_versao = 0;
    public Integer db_secao_versao = 0;
    public boolean obter_produtos = false;
    private boolean UpdateSecoes = false;
    /**
     * Checked by the code-field key listeners; Enter only submits typed text while it is false,
     * and focus or click on the field resets it to false.
     */
    boolean scanner = false;
    /**
     * Gates the text export in FinalizarContagemScanner; set from the WRITE_EXTERNAL_STORAGE grant
     * or assumed true below Android M.
     */
    private boolean write_internal_permission = false;
    private boolean isBlueBird = false;

    /**
     * Shared between the download worker threads and their dialogs: cancelado stops a download
     * loop, progress is the last offset reached and is pushed to the progress dialog.
     */
    boolean cancelado = false;
    int progress = 0;
    /**
     * Code field of the counting screen, kept so irProximoCampo can return focus to it after a
     * save.
     */
    EditText editCodigo = null;
    /**
     * Product resolved for the current reading; processaColeta and carregaContagemTela read their
     * barcode and name from it.
     */
    Produto produtoAtual = null;


    /**
     * Which input the next scan belongs to; scannerBarcode switches on it and screen changes,
     * focus listeners and irProximoCampo update it.
     */
    private StatusLaser statusLaser;

    /**
     * Scanner handle and statuses sent with the open and close broadcasts; mSavedStatus remembers
     * the status at pause so bbresume can reopen.
     */
    private int mBarcodeHandle = -1;
    private String mCurrentStatus;
    private String mSavedStatus;
    /**
     * True while mReceiver is registered, making registerReceiver and unregisterReceiver safe to
     * call repeatedly.
     */
    private boolean mIsRegisterReceiver;

    /**
     * Scanner object paused and resumed together with the activity when it is not null.
     */
    honeywell honey;

     public static String AppURL() {
        // Base API address; the system property overrides the default, and every request appends
        // "?act=" plus an action name to it.
        return System.getProperty("contasteinventario.api", "https://api.inventory-service.example/api/");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions array built in onCreate puts READ_PHONE_STATE first and
        // WRITE_EXTERNAL_STORAGE second, so grantResults[0] decides whether deviceId is built and
        // grantResults[1] decides write_internal_permission.
        if (requestCode == REQUEST_PERMISSIONS && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O on, both telephony parts are the literal text "null", so the
                    // identifier then varies only with ANDROID_ID; "null".hashCode() is 3392903,
                    // which therefore fills both 32-bit halves of the low word.
                    tmDevice = "null";
                    tmSerial = "null";
                } else {
                    tmDevice = "" + Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    tmSerial = "" + tm.getSimSerialNumber();
                }
                androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // High 64 bits come from the ANDROID_ID hash; the low 64 bits put the device hash
                // in the upper 32 bits and OR the serial hash into the lower ones. String hashes
                // are deterministic, so the same inputs give the same deviceId on later launches.
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
                deviceId = deviceUuid.toString();
            }
            // Requires a second entry in the results, so a callback carrying one result leaves
            // write permission false.
            write_internal_permission = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences store holding the patrimonial and continuous-reading switches read
        // at the end of onCreate.
        pref = this.getApplicationContext().getSharedPreferences("DRARAVEL_CONFIG", Context.MODE_PRIVATE);
        // Keeps the screen awake for the whole activity, which suits long counting sessions on a
        // handheld.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must be set before the tasks below run, since ValidarTask and other tasks reach the
        // activity through getContext.
        mContext = this;
        // Schedules the first battery check one minute from now; StartBatteryCheck keeps
        // rescheduling itself.
        StartBatteryCheck();

        // App-wide databases opened before any screen; the per-company ones wait for setEmpresa.
        dbEmpresas = new DBEmpresas(this.getContext());
        dbTasks = new DBTasks(this.getContext());

        tm = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // From Android M the permissions are runtime ones; if either is missing both are requested
        // together and deviceId is left null until onRequestPermissionsResult builds it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWritePermission != PackageManager.PERMISSION_GRANTED || hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    tmDevice = "null";
                    tmSerial = "null";
                } else {
                    // Below Android O the device and SIM identifiers feed the hash; these calls
                    // are covered by READ_PHONE_STATE, which was checked just above.
                    tmDevice = "" + tm.getDeviceId();
                    tmSerial = "" + tm.getSimSerialNumber();
                }
                androidId = "" + Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
                deviceId = deviceUuid.toString();
                // Write permission was confirmed by the checkSelfPermission test, so the text
                // exports may run.
                write_internal_permission = true;
            }
        } else {
            // Before Android M permissions are granted at install, so the identifiers are read
            // directly and write access is assumed.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            deviceId = deviceUuid.toString();
            write_internal_permission = true;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Relaxes the main-thread StrictMode policy so disk or network work started on the UI
            // thread, such as the token file read below or database queries in click handlers, is
            // not reported or blocked.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        SnackBarThread = false;

        ///////////////////////////////////////////////////////////////////////////////////
        /////////////////////////////TELA LOGIN////////////////////////////////////////////
        ///////////////////////////////////////////////////////////////////////////////////

        setContentView(R.layout.login);
        // Views of the login layout; after a later setContentView these references point to
        // detached views, which is why AppLogout looks them up again.
        ListEmpresas = findViewById(R.id.spinnerEmpresas);
        mBtnLogin = findViewById(R.id.btnEntrar);
        mEmailLogin = findViewById(R.id.loginEmail);
        mSenhaLogin = findViewById(R.id.loginSenha);
        mSetEmpresa = findViewById(R.id.setEmpresa);
        txtSecoesProd = findViewById(R.id.txtgetSec);
        txtVersao = findViewById(R.id.txtVersao);
        // Writes the version label on the login screen; the same text is written again in
        // AppLogout and updateEmpresasSpinner.
        if (txtVersao != null) txtVersao.setText("2.5.2");

        try {
            // Reads the stored token one byte at a time and casts each byte to a char, so it suits
            // a plain ASCII token; a first run has no file and ends in the FileNotFoundException
            // branch, leaving the login form in place.
            String token = "";
            int read;
            FileInputStream fin = openFileInput("UserToken");
            while ((read = fin.read()) != -1) {
                token += Character.toString((char) read);
            }
            fin.close();
            // Tokens of 10 characters or fewer are ignored; AppLogout writes an empty file, so
            // after logout this test fails and the login form stays.
            if (token.length() > 10) {
                AppToken = token;
                // With a saved token the login form is skipped: the company list is fetched and
                // the licence is checked in parallel tasks.
                setContentView(R.layout.obtendoempresas);
                new ObterEmpresas().execute();
                new ValidarTask().execute();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Login button: closes the keyboard, checks for Wi-Fi or mobile data, locks the form and
        // starts LoginTask; resultsLogin unlocks the form if the login fails.
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending IME_ACTION_DONE to both fields closes the soft keyboard before the
                // request starts.
                mEmailLogin.onEditorAction(EditorInfo.IME_ACTION_DONE);
                mSenhaLogin.onEditorAction(EditorInfo.IME_ACTION_DONE);
                ///////////VERIFICA CONEXAO COM INTERNET////////////////////////////////
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Only Wi-Fi and mobile networks count as connected here; any other active network
                // type leaves connected at 0 and shows the offline message.
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                int connected = 0;
                if (activeNetwork != null) {
                    connected = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ? 1 : 0;
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) connected = 1;
                }
                if (connected == 0) {
                    Snackbar.make(view, "Verifique sua conexão com a internet.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    // The form stays disabled until resultsLogin re-enables it or moves to the
                    // company screen.
                    mBtnLogin.setEnabled(false);
                    mEmailLogin.setEnabled(false);
                    mSenhaLogin.setEnabled(false);
                    mBtnLogin.setText("VALIDANDO...");
                    new LoginTask().execute();
                }
            }
        });

        // Manufacturer and model are printed to standard output for diagnostics.
        String deviceName = Build.MODEL;
        String deviceMan = Build.MANUFACTURER;
        System.out.println(deviceMan);
        System.out.println(deviceName);

        // Restores the persisted switches before any counting screen reads them.
        modo_patrimonial = pref.getBoolean(Constants.PATRIMONIAL, false);
        leitura_continua = pref.getBoolean(Constants.LEITURA_CONTINUA, false);

        // Sets both scanner statuses to closed and registers mReceiver; onStart calls
        // registerReceiver again, which returns early once registered.
        inializarScanner();
    }

    public static MainActivity getContext() {
        // Returns the activity stored in onCreate; before that it is null.
        return mContext;
    }

    public Float batteryLevel() {
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Percentage as level over scale: level 37 with scale 100 gives 37.0, level 150 with scale
        // 200 gives 75.0; if both extras are missing, -1 over -1 gives 100.
        return 100 * ((float) level / (float) scale);
    }

    public void exportContagemTxt(final Integer empresa_id) {
        // Writes the whole company count to a text file on a background thread, one
        // "barcode;name;quantity;section;deviceId" line per row; the file is overwritten on each
        // export.
        new Thread(new Runnable() {
            public void run() {
                try {

                    // Opens its own count and section helpers on the company's database names so
                    // the worker does not share the static instances; both are closed before the
                    // file is written.
                    DBContagem dbContagemTxt = new DBContagem(getApplicationContext(), String.valueOf(empresa_id) + "_Contagem");
                    ArrayList<Contagem> contagens = dbContagemTxt.getContagens(false);

                    StringBuilder uriText = new StringBuilder();
                    DBSecoes dbSecoesTxt = new DBSecoes(getApplicationContext(), String.valueOf(empresa_id) + "_Secoes");
                    for (int a = 0; a < contagens.size(); a++) {
                        String secao = dbSecoesTxt.getNameLocal(contagens.get(a).getSecao());
                        // Rows whose section id no longer resolves to a name are left out of the
                        // file.
                        if (secao == null) continue;
                        uriText.append(contagens.get(a).getBarcode() + ";" + contagens.get(a).getName() + ";" + contagens.get(a).getQtd() + ";" + secao + ";" + deviceId + "\n");
                    }
                    dbContagemTxt.close();
                    dbSecoesTxt.close();

                    File sdCard = Environment.getExternalStorageDirectory();
                    File dir = new File(sdCard.getAbsolutePath() + "/DraravelInventario");
                    dir.mkdirs();
                    // File name from the company name with every character that is neither a word
                    // character nor whitespace removed: "Loja A/B (1)" becomes "Loja AB
                    // 1_Contagem.txt".
                    File file = new File(dir, EmpresaSelected.replaceAll("[^\\w\\s]", "") + "_Contagem.txt");

                    FileOutputStream f = null;
                    try {
                        f = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Writer, flush, descriptor sync and close run in that order so the text
                    // reaches storage before the stream is closed; each step reports its own
                    // IOException and moves on.
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(f);
                    try {
                        myOutWriter.write(uriText.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        myOutWriter.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        f.getFD().sync();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        myOutWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {

                }
            }
        }).start();

    }

    /**
     * Writes a backup of one section after a successful upload, called from ExportaContagemGestor
     * on the sending thread; it returns early without a file when the section has no rows.
     */
    public void exportBKContagemTxt(Integer empresa_id, Integer secao_id, String acao) {
        StringBuilder uriText = new StringBuilder();
        DBContagem dbContagemTxt = new DBContagem(getApplicationContext(), empresa_id + "_Contagem");

        // Uses the two-argument listContagem, unlike ExportaContagemGestor, which passes the extra
        // only-unsent flag.
        ArrayList<Contagem> contagens = dbContagemTxt.listContagem(secao_id, false);
        if (contagens.isEmpty()) {
            dbContagemTxt.close();
            return;
        }

        try {
            // Looks the section name up through the static dbSecoes, so setEmpresa must have
            // opened it.
            String nome_local = dbSecoes.getNameLocal(secao_id);
            for (int a = 0; a < contagens.size(); a++) {
                // Column order here is name;barcode;section;date;quantity;deviceId, different from
                // exportContagemTxt, so any reader of these files has to expect both layouts.
                uriText.append(contagens.get(a).getName() + ";" + contagens.get(a).getBarcode() + ";" + nome_local + ";" + contagens.get(a).getDate() + ";" + contagens.get(a).getQtd() + ";" + deviceId + "\n");
            }

            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard.getAbsolutePath() + "/DraravelInventario/Backup");
            dir.mkdirs();

            // Underscores replace the usual separators so the timestamp is safe in a file name;
            // company 12, section 5 and action "envio" give "12_5_<timestamp>_envio.txt".
            String dateFormat = "yyyy_MM_dd HH_mm_ss";
            SimpleDateFormat df = new SimpleDateFormat(dateFormat);
            Date today = Calendar.getInstance().getTime();
            String reportDate = df.format(today);

            File file = new File(dir, empresa_id + "_" + secao_id + "_" + reportDate + "_" + acao + ".txt");

            FileOutputStream f = null;
            try {
                f = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            OutputStreamWriter myOutWriter = new OutputStreamWriter(f);
            try {
                myOutWriter.write(uriText.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                myOutWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Syncing the descriptor pushes the backup to storage before close, so it survives
                // a power loss right after sending.
                f.getFD().sync();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                myOutWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {

        }

        // The helper opened for this backup is closed on both the empty and the written path.
        dbContagemTxt.close();
    }

    /**
     * Shows the configuration screen; each switch updates its static flag and commits it to
     * preferences at once, so no save step is needed before leaving.
     */
    public void abrirConfiguracao(View view) {
        setContentView(R.layout.configuracao);

        final Switch swtPatrimonial = findViewById(R.id.swtPatrimonial);
        final Switch swtLeituraContinua = findViewById(R.id.swtLeituraContinua);
        final Button btVoltar = findViewById(R.id.btVoltar);
        final SharedPreferences.Editor editor = pref.edit();

        swtPatrimonial.setChecked(modo_patrimonial);
        swtLeituraContinua.setChecked(leitura_continua);

        swtPatrimonial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                modo_patrimonial = isChecked;
                editor.putBoolean(Constants.PATRIMONIAL, modo_patrimonial);
                // commit writes synchronously, so the value is on disk before the switch handler
                // returns.
                editor.commit();
            }
        });

        swtLeituraContinua.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                leitura_continua = isChecked;
                editor.putBoolean(Constants.LEITURA_CONTINUA, leitura_continua);
                editor.commit();
            }
        });

        // Leaving the configuration screen reloads the company list rather than returning to a
        // section.
        btVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setContentView(R.layout.obtendoempresas);
                new ObterEmpresas().execute();
            }
        });
    }

    /**
     * Uploads counts for all sections when secao_id is 0 (menu "enviar") or for one section when a
     * long-press passes its id; the upload runs on a worker thread and progress text is posted
     * back to the UI.
     */
    public void EnviarDadosContagem(int secao_id) {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean connected = false;
        // Same connectivity rule as the login button: Wi-Fi or mobile data counts, and the offline
        // alert returns before any screen change.
        if (activeNetwork != null) {
            connected = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ? true : false;
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) connected = true;
        }
        if (connected == false) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Internet")
                    .setMessage("Verifique sua conexão com a internet...")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                        }

                    })
                    .show();
            return;
        }

        // Swaps to the progress layout first so the worker thread can update its txtgetSec label.
        setContentView(R.layout.obtendosecoes);
        final TextView progresso = findViewById(R.id.txtgetSec);
        progresso.setText("Enviando Contagem...");

        new Thread(new Runnable() {
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progresso.setText("Enviando novos produtos...");
                    }
                });
                // Products registered on the device are uploaded before the sections, so the
                // server receives them ahead of the counts in this run.
                ExportaProdutosGestor(EmpresaIDSelected);

                int total_secoes = 0;
                int enviadas = 0;
                // With secao_id 0 the list returned here is used as the full section list, the
                // same call updateSecoesList makes for the whole screen.
                ArrayList<Secoes> arrSecoes = dbSecoes.listSecoes(EmpresaIDSelected, secao_id);
                total_secoes = arrSecoes.size();
                for (final Secoes secoes : arrSecoes) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progresso.setText("Enviando seção: " + secoes.getName());
                        }
                    });
                    // The last argument asks for unsent rows only when a single section is being
                    // resent; a full send passes false and uploads every row of each section.
                    boolean enviado = ExportaContagemGestor(secoes.getId(), secoes.getId_web(), secoes.getName(), EmpresaIDSelected, secao_id > 0 ? true : false);
                    if (enviado) {
                        // A section is marked sent only when every batch of it was accepted, so a
                        // partial failure leaves it pending for the next send.
                        dbContagem.setEnviadoContagem(secoes.getId());
                        enviadas += 1;
                    }
                }
                // Five sections with three accepted gives "3 seções envidas com sucesso."; when
                // every section succeeds, or the list is empty (0 equals 0), the "Todas" text is
                // shown.
                final String mensagem = total_secoes == enviadas ? "Todas as seções envidas com sucesso." : enviadas + " seções envidas com sucesso.";
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread: FinalizarContagemScanner exports the text file
                        // and returns to the section list while the result dialog is shown.
                        FinalizarContagemScanner finalizarContagemScanner = new FinalizarContagemScanner();
                        finalizarContagemScanner.execute();
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Envio contagem")
                                .setMessage(mensagem)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();


    }


    /**
     * Sends one section's rows as JSON; up to 1000 rows go in a single request, larger sets go in
     * slices of 1000, and the method returns true only when every request was accepted, writing
     * the backup file in that case.
     */
    public boolean ExportaContagemGestor(Integer secao_id, Integer secao_id_server, String nome_secao, Integer empresa_id, boolean somente_nao_enviados) {
        UploadContagem uploadContagem = new UploadContagem();
        // Local helper on the company's count database, closed right after reading so the upload
        // does not hold it open.
        DBContagem dbContagem = new DBContagem(this.getContext(), empresa_id + "_Contagem");
        ArrayList<Contagem> arrContagens = dbContagem.listContagem(secao_id, false, somente_nao_enviados);
        dbContagem.close();
        // Up to 1000 rows, including none, go in one request; an empty section still sends an
        // empty JSON array.
        if (arrContagens.size() <= 1000) {
            Gson gson = new Gson();
            String json = gson.toJson(arrContagens);
            boolean enviou = uploadContagem.enviaContagemData(json, empresa_id, secao_id_server, nome_secao);
            if (enviou) {
                exportBKContagemTxt(empresa_id, secao_id, "envio");
                return true;
            } else {
                return false;
            }
        } else {
            Integer inicio = 0;
            boolean continuar = true;
            boolean enviado = false;
            while (continuar) {
                // Slice bounds for batch inicio: with 2500 rows the slices are 0-1000, 1000-2000
                // and 2000-2500, the last being marked final because 3000 exceeds 2500.
                Integer lote_inicio = inicio * 1000;
                Integer lote_fim = ((inicio + 1) * 1000);
                // A batch is final only when its end passes the list size; with exactly 2000 rows
                // the third pass gets 2000-2000, so the final request carries an empty array.
                if (lote_fim > arrContagens.size()) {
                    lote_fim = arrContagens.size();
                    continuar = false;
                    enviado = true;
                }
                Gson gson = new Gson();
                String json = gson.toJson(arrContagens.subList(lote_inicio, lote_fim));
                boolean enviou = uploadContagem.enviaContagemData(json, empresa_id, secao_id_server, nome_secao);
                if (enviou) {
                    inicio += 1;
                } else {
                    // The first rejected batch stops the loop and returns false; batches already
                    // accepted are not resent by this call.
                    continuar = false;
                    enviado = false;
                }
            }
            if (enviado) {
                exportBKContagemTxt(empresa_id, secao_id, "envio");
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Uploads products created on the device and not yet uploaded, in batches of 1000, and marks
     * each product of an accepted batch as uploaded so it is not sent again.
     */
    public void ExportaProdutosGestor(Integer empresa_id) {
        ArrayList<Produto> arrNovosProdutos = dbProdutos.GetListProdutosNotUploaded();
        if (arrNovosProdutos.size() <= 1000) {
            // An empty list sends nothing; a rejected single batch leaves the products unmarked
            // for the next send.
            if (!arrNovosProdutos.isEmpty()) {
                Gson gson = new Gson();
                String json = gson.toJson(arrNovosProdutos);
                UploadProduto uploadProduto = new UploadProduto();
                boolean enviou = uploadProduto.cadastraProdutos(json, empresa_id);
                if (enviou == true) {
                    for (Produto produto : arrNovosProdutos) {
                        dbProdutos.Uploaded(produto.getBarcode());
                    }
                }
            }
        } else {
            Integer inicio = 0;
            boolean continuar = true;
            while (continuar) {
                // Same slicing as ExportaContagemGestor: 1500 products give 0-1000 and 1000-1500,
                // marking each slice as soon as the server accepts it.
                Integer lote_inicio = inicio * 1000;
                Integer lote_fim = ((inicio + 1) * 1000);
                if (lote_fim > arrNovosProdutos.size()) {
                    lote_fim = arrNovosProdutos.size();
                    continuar = false;
                }
                List<Produto> lista = arrNovosProdutos.subList(lote_inicio, lote_fim);
                Gson gson = new Gson();
                String json = gson.toJson(lista);
                UploadProduto uploadProduto = new UploadProduto();
                boolean enviou = uploadProduto.cadastraProdutos(json, empresa_id);
                if (enviou) {
                    for (Produto produto : lista) {
                        dbProdutos.Uploaded(produto.getBarcode());
                    }
                    inicio += 1;
                } else {
                    // A rejected slice ends the loop; the products of that and later slices keep
                    // their not-uploaded state.
                    continuar = false;
                }
            }
        }
    }

    /**
     * Returns the code unchanged when it already has CompletarZerosEsquerdaTam or more characters,
     * so longer codes are never cut.
     */
    public String completarZerosEsquerda(String codigo) {
        if (codigo.length() >= MainActivity.CompletarZerosEsquerdaTam) {
            return codigo;
        } else {
            // Number of zeros to prepend: 13 minus 3 gives 10 for "789".
            Integer faltam = MainActivity.CompletarZerosEsquerdaTam - codigo.length();
            StringBuilder zeros = new StringBuilder();
            for (int i = 0; i < faltam; i++) {
                zeros.append("0");
            }
            return zeros.append(codigo).toString();
        }
    }

    public String RemoverZerosEsquerda(String codigo) {
        // Regular expression: leading zeros not followed by the end of the text, so "000123"
        // becomes "123", "00" becomes "0" and "0" stays "0".
        return codigo.replaceFirst("^0+(?!$)", "");
    }


    /**
     * Scanner control goes through the broadcast plugin intents built in enabledScann and
     * disabledScann.
     */
    public void startScanner() {
        enabledScann();
    }

    public void stopScanner() {
        disabledScann();
    }

    /**
     * Help dialog for the section screen; the positive button colour is set after show because the
     * button exists only once the dialog is displayed.
     */
    public void AjudaSecoes(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Ajuda")
                .setMessage("CRIAR SEÇÃO:\nUtilize o botão NOVA SEÇÃO para criar seções.\n\n" +
                        "ABRIR SEÇÃO:\nClique na seção ou colete o código para abrir a contagem.\n\n" +
                        "ZERAR SEÇÃO:\nMantenha pressionado sobre a seção para ver as opções.\n\n" +
                        "(Apagar seção disponível apenas no Gestor Web).")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                    }

                })
                .show();
        Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Flips the code field between the numeric and text keyboards on each call.
     */
    public void changeTecladoCodManual(View view) {
        EditText txtBarcode = findViewById(R.id.edCodColetado);
        if (txtBarcode.getInputType() == InputType.TYPE_CLASS_NUMBER) {
            txtBarcode.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            txtBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Returns the trimmed lot or throws LoteException; patrimonial mode skips every lot rule and
     * returns an empty lot.
     */
    public String validaLote(String lote) throws LoteException {
        if (modo_patrimonial == true) return "";
        // Checked in order: an enabled lot must not be empty, a lot given while lots are off is
        // refused, and with LoteNumerico the trimmed lot must be digits, so " 12 " passes as "12"
        // while "12A" is refused.
        if (lote.isEmpty() && HabilitarLote) {
            throw new LoteException("Coleta de lote habilitado!");
        } else if (!lote.isEmpty() && !HabilitarLote) {
            throw new LoteException("Coleta de lote não está habilitado!");
        } else if (!Pattern.matches("\\d+(\\d+)?", lote.trim()) && HabilitarLote && LoteNumerico) {
            throw new LoteException("Apenas números são permitidos no lote!");
        }
        return lote.trim();
    }

    /**
     * Builds the counting screen: clears the current reading, reloads totals from the database,
     * and wires listeners so the code, lot, extra and quantity fields each set statusLaser when
     * focused and submit their value on Enter.
     */
    public void mostraViewContagem() {

        // Resets the reading so a value typed on a previous screen cannot be saved with the next
        // product.
        scanner = false;
        startScanner();
        loteAtual = "";
        barcodeAtual = "";
        qtdAtual = 1;
        extraAtual = "";

        startScanner();
        statusLaser = StatusLaser.codigobarras;
        // Totals are reloaded before the layout is shown so the first product read shows its
        // stored quantity.
        reloadMapsTotais();

        setContentView(R.layout.contagem);
        final TextView txtLoteColeta = findViewById(R.id.txtLoteColeta);
        final TextView lbLote = findViewById(R.id.txttitleLote);
        final TextView lbExtra = findViewById(R.id.lbExtra);
        final TextView lbTitLote = findViewById(R.id.lbLote);
        final TextView txtQtdTotalLote = findViewById(R.id.txtQtdTotalLote);
        final TextView txtTitQtdLote = findViewById(R.id.txtTitQtdLote);
        final TextView txtTitQtd = findViewById(R.id.txtTitQtd);
        final View lineSeparator = findViewById(R.id.divider2);
        final EditText edLoteText = findViewById(R.id.edLoteText);
        final EditText edExtraText = findViewById(R.id.edExtraText);
        editCodigo = findViewById(R.id.edCodColetado);
        final EditText edQtdText = findViewById(R.id.edQuantidade);
        final CheckBox checkqtdAuto = findViewById(R.id.ck_auto_qtd);
        editCodigo.setEnabled(EntradaManual);
        editCodigo.requestFocus();

        // A View holds one focus listener, so this one is replaced by the listener set a few lines
        // below, which both sets the state and submits the text when focus leaves.
        editCodigo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) statusLaser = StatusLaser.codigobarras;
                scanner = false;
            }
        });
        if (TecladoNumerico) {
            editCodigo.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editCodigo.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        editCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanner = false;
            }
        });
        editCodigo.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On Enter release the stored barcodeAtual is submitted; other key events copy the
                // field text into barcodeAtual first, so the Enter press event has already
                // captured the typed code before the release arrives.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && scanner == false) {
                    setBarcode(barcodeAtual);
                    return true;
                } else {
                    barcodeAtual = editCodigo.getText().toString();
                }
                return false;
            }
        });
        editCodigo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    statusLaser = StatusLaser.codigobarras;
                    startScanner();
                } else {
                    // Leaving the code field while it is still the expected input submits its
                    // text, so tapping another field also triggers a lookup of what was typed.
                    if (statusLaser == StatusLaser.codigobarras) {
                        barcodeAtual = editCodigo.getText().toString();
                        setBarcode(barcodeAtual);
                    }
                }
            }
        });
        // Starts with the soft keyboard hidden since reads normally come from the scanner.
        hideKeyboard(editCodigo);

        if (HabilitarLote) {
            txtLoteColeta.setVisibility(View.VISIBLE);
            lbLote.setVisibility(View.VISIBLE);
            edLoteText.setVisibility(View.VISIBLE);
            lbTitLote.setVisibility(View.VISIBLE);
            txtQtdTotalLote.setVisibility(View.VISIBLE);
            txtTitQtdLote.setVisibility(View.VISIBLE);
            // KEYBOARD_12KEY as raw input type offers a numeric keypad for numeric lots; otherwise
            // lots are typed in upper case.
            if (LoteNumerico) {
                edLoteText.setRawInputType(Configuration.KEYBOARD_12KEY);
            } else {
                edLoteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            }
            edLoteText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) statusLaser = StatusLaser.lote;
                }
            });
            edLoteText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        // Same pattern as the code field: loteAtual is updated on every key event
                        // except Enter release, which submits it through setLote.
                        setLote(loteAtual);
                        return true;
                    } else {
                        loteAtual = edLoteText.getText().toString();
                    }
                    return false;
                }
            });
        } else {
            txtLoteColeta.setVisibility(View.GONE);
            lbLote.setVisibility(View.GONE);
            edLoteText.setVisibility(View.GONE);
            lbTitLote.setVisibility(View.GONE);
            txtQtdTotalLote.setVisibility(View.GONE);
            txtTitQtdLote.setVisibility(View.GONE);
        }
        if (CampoExtra > 0) {
            edExtraText.setVisibility(View.VISIBLE);
            lbExtra.setVisibility(View.VISIBLE);
            // CampoExtra 1 and 2 only change the keyboard; 3 adds the date mask below.
            if (CampoExtra == 1) {
                edExtraText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            if (CampoExtra == 2) {
                edExtraText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            if (CampoExtra == 3) {
                edExtraText.setInputType(InputType.TYPE_CLASS_DATETIME);
                edExtraText.setHint("DD/MM/YYYY");
                edExtraText.addTextChangedListener(new TextWatcher() {
                    // Set before each programmatic setText so the nested onTextChanged call it
                    // causes is skipped and the flag is cleared.
                    boolean isUpdating = false;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (isUpdating) {
                            isUpdating = false;
                            return;
                        }
                        int barra = s.toString().indexOf('/');
                        String str = s.toString().replaceAll("[/]", "");
                        String text = s.toString();
                        // Text longer than ten characters, the length of DD/MM/YYYY, is cut back
                        // to ten.
                        if (text.length() > 10) {
                            isUpdating = true;
                            edExtraText.setText(text.substring(0, 10));
                            edExtraText.setSelection(edExtraText.getText().length());
                            return;
                        }
                        // When characters were added, slashes are rebuilt from the digits: typing
                        // 1,2,3,4,5,6 shows "1", "12/", "12/3", "12/34", "12/345" and then
                        // "12/34/56", since the second slash appears once six digits are present.
                        if (count > before) {
                            if (str.length() > 1) {
                                edExtraText.requestFocus();
                                str = str.substring(0, 2) + "/" + str.substring(2);
                            }
                            if (str.length() > 5) {
                                str = str.substring(0, 5) + "/" + str.substring(5);
                            }
                            isUpdating = true;
                            edExtraText.setText(str);
                            edExtraText.setSelection(edExtraText.getText().length());

                        } else {
                            // When characters were removed the text is set back unchanged, which
                            // only moves the cursor to the end.
                            isUpdating = true;
                            edExtraText.setText(text);
                            edExtraText.setSelection(edExtraText.getText().length());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
            edExtraText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        statusLaser = StatusLaser.extra;
                        // The scanner is switched off while the extra field is being typed.
                        stopScanner();
                    }
                }
            });
            edExtraText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        // Enter release submits extraAtual, which the earlier key events copied
                        // from the field.
                        setExtra(extraAtual);
                        return true;
                    } else {
                        extraAtual = edExtraText.getText().toString();
                    }
                    return false;
                }
            });
        } else {
            edExtraText.setVisibility(View.GONE);
            lbExtra.setVisibility(View.GONE);
        }
        edQtdText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    statusLaser = StatusLaser.quantidade;
                    // Whether a scan may fill the quantity depends on LaserQtd.
                    if (LaserQtd) {
                        startScanner();
                    } else {
                        stopScanner();
                    }
                }
            }
        });

        edQtdText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // Unparseable text leaves quantidade at 0, and values of 0 or less are ignored
                    // here; setQuantidade applies the upper bound.
                    Float quantidade = 0f;
                    try {
                        quantidade = Float.parseFloat(edQtdText.getText().toString());
                    } catch (Exception e) {

                    }
                    if (quantidade > 0) {
                        setQuantidade(quantidade);
                    }
                    return true;
                }
                return false;
            }
        });

        checkqtdAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning automatic quantity on forces 1 and disables the field; turning it off
                // clears and enables the field for typing.
                contagemAuto = isChecked;
                if (contagemAuto) {
                    qtdAtual = 1;
                    edQtdText.setText("1.0");
                    edQtdText.setEnabled(false);
                } else {
                    edQtdText.setText("");
                    edQtdText.setEnabled(true);
                }
            }
        });

        checkqtdAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CompoundButton toggles and fires the checked-change listener before this click
                // listener runs, so the field is already enabled when the confirmation asks;
                // CANCELAR checks the box again, which sets the field back to 1.0.
                if (checkqtdAuto.isChecked() == false) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Atenção")
                            .setMessage("Tem certeza que deseja desabilitar a quantidade automática?")
                            .setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    contagemAuto = false;
                                }
                            })
                            .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    contagemAuto = true;
                                    checkqtdAuto.setChecked(true);
                                }

                            })
                            .show();
                    Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    b.setTextColor(getResources().getColor(R.color.colorAccent));
                }
            }
        });
        // The checkbox and field follow contagemAuto, which is a field and therefore keeps its
        // value when the screen is rebuilt.
        checkqtdAuto.setChecked(contagemAuto);
        if (contagemAuto) {
            edQtdText.setText("1.0");
            edQtdText.setEnabled(false);
        } else {
            edQtdText.setText("");
            edQtdText.setEnabled(true);
        }
    }

    /**
     * Resolves a code into the current product and advances to the next field; an unknown product
     * opens the registration screen, rule violations show an alert with the error sound, and other
     * failures show a generic error.
     */
    private void setBarcode(String barcode) {
        try {
            setProdutoBarcode(getProdutoCodBarras(barcode));
            irProximoCampo();
        } catch (BarcodeNotFoundException e) {
            // BarcodeNotFoundException is checked first so unknown products go to registration
            // instead of the generic rule alert.
            showCadastraproduto(e.codbarras);
        } catch (BarcodeException e) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Atenção")
                    .setMessage(e.getMessage())
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                        }

                    })
                    .show();
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setTextColor(getResources().getColor(R.color.colorAccent));
            PlayErrorSound();
        } catch (Exception e) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Erro")
                    .setMessage("Erro ao coletar: " + e.getMessage())
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                        }

                    })
                    .show();
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Shows the resolved product's name and barcode and its running total from mapProdutosQtd,
     * falling back to "0.0" when the product has no reading in this section.
     */
    private void setProdutoBarcode(Produto produto) {
        this.produtoAtual = produto;
        final TextView txtTCProd = findViewById(R.id.txtTCProd);
        final TextView edCodColetado = findViewById(R.id.edCodColetado);
        if (txtTCProd != null) txtTCProd.setText(this.produtoAtual.getProduto());
        if (edCodColetado != null) edCodColetado.setText(this.produtoAtual.getBarcode());
        final TextView txtqtdAtual = findViewById(R.id.txtqtdAtual);
        Float qtd = MainActivity.mapProdutosQtd.get(this.produtoAtual.getBarcode());
        if (txtqtdAtual != null) if (qtd == null) {
            txtqtdAtual.setText("0.0");
        } else {
            txtqtdAtual.setText("" + qtd);
        }
    }

    /**
     * Moves the reading to its next step. With lot and extra enabled and automatic quantity off
     * the order is barcode, lot, extra, quantity, save; with neither and automatic quantity on, a
     * barcode goes straight to saving. Patrimonial mode always saves at once.
     */
    private void irProximoCampo() {
        EditText edQtdAtual = findViewById(R.id.edQuantidade);
        StatusLaser status = StatusLaser.nenhum;
        if (MainActivity.modo_patrimonial) {
            status = StatusLaser.nenhum;
        } else {
            if (statusLaser == StatusLaser.codigobarras) {
                if (MainActivity.HabilitarLote) {
                    status = StatusLaser.lote;
                } else if (MainActivity.CampoExtra > 0) {
                    status = StatusLaser.extra;
                } else if (edQtdAtual != null && edQtdAtual.isEnabled()) {
                    status = StatusLaser.quantidade;
                } else {
                    status = StatusLaser.nenhum;
                }
            } else if (statusLaser == StatusLaser.lote) {
                if (MainActivity.CampoExtra > 0) {
                    status = StatusLaser.extra;
                } else if (edQtdAtual != null && edQtdAtual.isEnabled()) {
                    status = StatusLaser.quantidade;
                } else {
                    status = StatusLaser.nenhum;
                }
            } else if (statusLaser == StatusLaser.extra) {
                if (edQtdAtual != null && edQtdAtual.isEnabled()) {
                    status = StatusLaser.quantidade;
                } else {
                    status = StatusLaser.nenhum;
                }
            } else if (statusLaser == StatusLaser.quantidade) {
                status = StatusLaser.nenhum;
            }
        }
        // The new state decides which field gets focus, whether the keyboard opens and whether the
        // scanner stays on.
        statusLaser = status;
        switch (statusLaser) {
            case codigobarras:
                startScanner();
                break;
            case lote:
                EditText edLoteAtual = findViewById(R.id.edLoteText);
                edLoteAtual.requestFocus();
                keyboard(edLoteAtual, true);
                break;
            case extra:
                EditText edExtraAtual = findViewById(R.id.edExtraText);
                edExtraAtual.requestFocus();
                keyboard(edExtraAtual, true);
                stopScanner();
                break;
            case quantidade:
                EditText edQtdAtual2 = findViewById(R.id.edQuantidade);
                edQtdAtual2.requestFocus();
                keyboard(edQtdAtual2, true);
                if (MainActivity.LaserQtd) {
                    startScanner();
                } else {
                    stopScanner();
                }
                break;
            case nenhum:
                // Saving step: with ObsColeta an observation dialog saves later, otherwise the
                // reading is saved now; focus then returns to the code field and the scanner is
                // re-enabled.
                if (ObsColeta) solicitaObservacao(barcodeAtual, loteAtual, qtdAtual);
                else processaColeta(produtoAtual, loteAtual, extraAtual, qtdAtual, "");
                if (this.editCodigo != null) this.editCodigo.requestFocus();
                startScanner();
                break;
            default:
        }
    }


    /**
     * Validates and stores one reading, updates the totals and on-screen counters, and clears the
     * fields; a failure keeps the current values and sets statusLaser back to the step whose
     * exception was thrown.
     */
    private void processaColeta(Produto produto, String lote, String extra, float qtd, String obs) {
        try {
            validarColeta(produto, lote, extra, qtd);
            dbContagem.InserirContagem(produto.getBarcode(), qtd, SecaoIDSelected, lote, obs, extra);
            // carregaContagemTela must run before finalizaColeta, because it reads the fields of
            // the reading that finalizaColeta is about to clear.
            carregaContagemTela();
            finalizaColeta();
        } catch (Exception e) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("ERRO")
                    .setMessage(e.getMessage())
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                        }

                    })
                    .show();
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setTextColor(getResources().getColor(R.color.colorAccent));
            PlayErrorSound();
            // REGRAS PARA NÃO RESETAR A COLETA
            if (e.getClass().equals(BarcodeException.class)) this.statusLaser = StatusLaser.codigobarras;
            // The comparisons use the exact class, so an exception of any other class, including
            // subclasses, leaves statusLaser as it was.
            if (e.getClass().equals(LoteException.class)) this.statusLaser = StatusLaser.lote;
            if (e.getClass().equals(ExtraException.class)) this.statusLaser = StatusLaser.extra;
            if (e.getClass().equals(QtdException.class)) this.statusLaser = StatusLaser.quantidade;
        }
    }

    /**
     * Checks in order: a product must exist, the lot must pass validaLote, the extra must not be
     * empty whenever CampoExtra is above 0, and the quantity must pass validaQuantidade.
     */
    private void validarColeta(Produto produto, String lote, String extra, float qtd) throws Exception {

        if (produto == null) {
            throw new BarcodeException("Produto não encontrado");
        }
        validaLote(lote);
        if (MainActivity.CampoExtra > 0) {
            if (extra.isEmpty()) {
                throw new ExtraException("Informe o campo extra da coleta!");
            }
        }
        validaQuantidade(qtd);
    }

    /**
     * Clears the input fields and counter for the next reading; the quantity field is cleared only
     * when enabled, so the automatic 1.0 stays.
     */
    private void finalizaColeta() {
        final EditText edCodColetado = findViewById(R.id.edCodColetado);
        final EditText edLoteText = findViewById(R.id.edLoteText);
        final EditText edExtraText = findViewById(R.id.edExtraText);
        final EditText edQtdAtual = findViewById(R.id.edQuantidade);
        final TextView txtqtdAtual = findViewById(R.id.txtqtdAtual);
        if (edCodColetado != null) edCodColetado.setText("");
        if (edLoteText != null) edLoteText.setText("");
        if (edExtraText != null) edExtraText.setText("");
        if (edQtdAtual != null && edQtdAtual.isEnabled()) edQtdAtual.setText("");
        if (txtqtdAtual != null) txtqtdAtual.setText("0.0");
        View view = this.getCurrentFocus();
        if (view != null) hideKeyboard(view);

        // The next scan is treated as a barcode again.
        statusLaser = StatusLaser.codigobarras;
    }

    /**
     * Normalises the code (split, strip zeros, pad), rejects it on format rules, then resolves it
     * by barcode, internal code and packaging; unknown codes throw either BarcodeException or
     * BarcodeNotFoundException depending on NaoCadastraProd.
     */
    private Produto getProdutoCodBarras(String barcodeStr) throws Exception {

        String codbarras = barcodeStr;
        if (CodigoParticionado) {
            // "A;789;B" with separator ";" and column 1 gives "789"; String.split drops trailing
            // empty parts, so "A;789;" has only two parts and a column of 2 raises the "menor"
            // error.
            String[] arrCod = barcodeStr.split(CodigoParticionadoSeparador);
            if (arrCod.length > CodigoParticionadoColuna) {
                codbarras = arrCod[CodigoParticionadoColuna];
                if (codbarras == null) {
                    throw new BarcodeException("Código de barras particionado inválido");
                }
            } else {
                throw new BarcodeException("Código de barras particionado menor que o permitido");
            }
        }
        // Stripping runs before padding, so with both on "000789" becomes "789" and then
        // "0000000000789".
        if (RemoverZerosEsquerda) {
            codbarras = RemoverZerosEsquerda(codbarras);
        }

        if (CompletarZerosEsquerda) {
            codbarras = completarZerosEsquerda(codbarras);
        }

        // Checked in order: blank, containing "http" anywhere (case-sensitive), longer than 200
        // characters, outside the configured length range, and already counted when unique reads
        // are required.
        if (codbarras.trim().equals("")) {
            throw new BarcodeException("Código de barras não pode ser vazio!");
        } else if (codbarras.contains("http")) {
            throw new BarcodeException("Não é permitido ler código de barras com endereço URL!");
        } else if (codbarras.length() > 200) {
            throw new BarcodeException("Código de barras muito longo tamanho máximo 200 caracteres");
        } else if (ValidarTamanhoCod && (codbarras.trim().length() < ValidarTamanhoCodMin || codbarras.trim().length() > ValidarTamanhoCodMax)) {
            throw new BarcodeException("Código de barras fora do padrão aceito.");
        } else if (ValidarCodigoUnico && dbContagem.ExisteRegistro(codbarras)) {
            throw new BarcodeException("Coleta única, este produto já foi contabilizado!");
        }

        if (ValidarProdutos && !modo_patrimonial) {
            Produto produto = dbProdutos.ConsultarProduto(codbarras);
            if (produto == null) {
                // VERIFICA CÓDIGO INTERNO
                produto = dbProdutos.ConsultarBarcodeCodInterno(codbarras);
                // Internal product codes map straight to their product.
                if (produto != null) return produto;
                // VERIFICA EMBALAGENS
                Embalagem embalagem = dbEmbalagens.ConsultarBarcode(codbarras);
                // A packaging barcode is replaced by the barcode of the product it packs, and
                // whatever ConsultarProduto returns for that barcode is the result.
                if (embalagem != null) {
                    produto = dbProdutos.ConsultarProduto(embalagem.getProd_barcode());
                    return produto;
                }
                if (NaoCadastraProd) {
                    throw new BarcodeException("Produto não cadastrado!");
                } else {
                    throw new BarcodeNotFoundException("Produto não cadastrado!", codbarras);
                }
            } else {
                return produto;
            }
        } else {
            // Without product validation, or in patrimonial mode, the code itself becomes both
            // fields of an ad-hoc Produto.
            return new Produto(codbarras, codbarras);
        }
    }

    /**
     * Stores the validated lot, shows it in the lot field and advances; on a LoteException the lot
     * is cleared and statusLaser stays on the lot step so the next scan retries it.
     */
    public void setLote(String lote) {
        try {
            loteAtual = validaLote(lote);
            EditText edLote = findViewById(R.id.edLoteText);
            if (edLote != null) edLote.setText(loteAtual);
            irProximoCampo();
        } catch (LoteException e) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Atenção")
                    .setMessage(e.getMessage())
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                        }

                    })
                    .show();
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setTextColor(getResources().getColor(R.color.colorAccent));
            PlayErrorSound();
            loteAtual = "";
        }
    }

    /**
     * The extra value is only trimmed here; the empty check happens in validarColeta when the
     * reading is saved.
     */
    private void setExtra(String extra) {
        extraAtual = extra.trim();
        irProximoCampo();
    }

    /**
     * Stores a quantity that passes validaQuantidade and advances; an out-of-range value shows an
     * alert and keeps the quantity step.
     */
    private void setQuantidade(float qtd) {
        try {
            qtdAtual = validaQuantidade(qtd);
            irProximoCampo();
        } catch (QtdException e) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Atenção")
                    .setMessage(e.getMessage())
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                        }

                    })
                    .show();
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setTextColor(getResources().getColor(R.color.colorAccent));
            PlayErrorSound();
        }
    }

    /**
     * Builds the patrimonial screen, where a read or Enter on a non-empty code field opens a
     * confirmation dialog through setAtualBarcodePatrimonio.
     */
    public void mostraViewPatrimonial() {
        startScanner();
        scanner = false;
        statusLaser = StatusLaser.codigobarras;
        reloadMapsTotais();
        setContentView(R.layout.patrimonial);
        final EditText editCodigo = findViewById(R.id.edCodColetado);
        editCodigo.setEnabled(EntradaManual);
        editCodigo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) statusLaser = StatusLaser.codigobarras;
                scanner = false;
            }
        });
        editCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanner = false;
            }
        });
        editCodigo.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                String et1 = editCodigo.getText().toString();
                // An empty code just keeps focus in the field; non-empty text goes to
                // confirmation.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && scanner == false) {
                    if (et1.trim().equals("")) {
                        editCodigo.requestFocus();
                    } else {
                        editCodigo.setText(et1);
                        setAtualBarcodePatrimonio(et1);
                    }
                    return true;
                }
                return false;
            }
        });
        hideKeyboard(editCodigo);
    }

    public float validaQuantidade(float qtd) throws QtdException {
        // Both bounds are exclusive: 0 and 99999 are rejected, while 0.5 and 99998 are accepted.
        if (qtd <= 0 || qtd >= 99999F) {
            throw new QtdException("Quantidade inválida");
        } else {
            return qtd;
        }
    }

    /**
     * Asks for an observation in a non-cancelable dialog and saves on OK with the given lot and
     * quantity and the current product and extra; the scanner stays off until the save path turns
     * it back on.
     */
    public void solicitaObservacao(final String codigo, final String lote, final float qtd) {
        stopScanner();
        final EditText edtObs = new EditText(getBaseContext());
        LinearLayout ll = new LinearLayout(getBaseContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        edtObs.setSingleLine(true);
        edtObs.setTextColor(Color.BLACK);
        ll.setPadding(35, 0, 35, 0);
        ll.addView(edtObs);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Observação coleta")
                .setMessage("Informe uma observação da coleta")
                .setView(ll)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        hideKeyboard(edtObs);
                        processaColeta(produtoAtual, lote, extraAtual, qtd, edtObs.getText().toString());
                    }

                })
                .show();

    }

    /**
     * Patrimonial variant: saves with the current lot, extra and quantity plus the observation
     * typed.
     */
    public void solicitaObservacaoPatrimonio(final String codigo) {
        stopScanner();
        final EditText edtObs = new EditText(getBaseContext());
        LinearLayout ll = new LinearLayout(getBaseContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        edtObs.setSingleLine(true);
        edtObs.setTextColor(Color.BLACK);
        ll.setPadding(35, 0, 35, 0);
        ll.addView(edtObs);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Observação coleta")
                .setMessage("Informe uma observação da coleta")
                .setView(ll)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        hideKeyboard(edtObs);
                        processaColeta(produtoAtual, loteAtual, extraAtual, qtdAtual, edtObs.getText().toString());
                    }

                })
                .show();
    }

    /**
     * Opens the product registration screen for an unknown code, passing the barcode and the open
     * section id; the result comes back in onActivityResult with REQUEST_CODE_CAD_PROD.
     */
    public void showCadastraproduto(String barcode) {
        stopScanner();
        PlayErrorSound();
        Intent cadprod = new Intent(this, CadastraProduto.class);
        Bundle params = new Bundle();
        params.putString("barcode", barcode);
        params.putInt("sessaoId", SecaoIDSelected);
        cadprod.putExtras(params);
        startActivityForResult(cadprod, REQUEST_CODE_CAD_PROD);
    }

    public void setAtualBarcodePatrimonio(final String barcode) {
        // Runs on the UI thread because it builds dialogs and may be reached from scanner
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Produto produto = null;
                // Only trimming is applied here, none of the splitting or zero rules of
                // getProdutoCodBarras, and the lookup is by barcode alone.
                String codbarras = barcode.trim();
                if (ValidarProdutos) {
                    produto = dbProdutos.ConsultarProduto(codbarras);
                    if (produto == null) {
                        if (NaoCadastraProd) {
                            stopScanner();
                            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Erro")
                                    .setMessage("Produto não cadastrado")
                                    .setCancelable(false)
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            startScanner();
                                        }
                                    })
                                    .show();
                            Button b = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            b.setTextColor(getResources().getColor(R.color.colorAccent));
                            PlayErrorSound();
                            return;
                        } else {
                            showCadastraproduto(barcode);
                            return;
                        }
                    } else {
                        // A successful lookup serves as an existence check; the product stored is
                        // rebuilt from the trimmed code.
                        produto = new Produto(codbarras, codbarras);
                    }
                } else {
                    produto = new Produto(codbarras, codbarras);
                }

                final TextView txtTCProd = findViewById(R.id.txtTCProd);
                if (txtTCProd != null) txtTCProd.setText(produto.getBarcode());
                produtoAtual = produto;
                // Confirmation shows the product's text form; OK saves it at once, OBSERVAÇÃO
                // saves it with an observation, CANCELAR discards it.
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Confirmar patrimônio")
                        .setCancelable(true)
                        .setMessage("Confirmar coleta produto: " + produto)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                processaColeta(produtoAtual, loteAtual, extraAtual, qtdAtual, "");
                            }
                        })
                        .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {

                            }
                        })
                        .setNeutralButton("OBSERVAÇÃO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                solicitaObservacaoPatrimonio(produtoAtual.getBarcode());
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Returns from the count list to the counting or patrimonial screen for the open section,
     * repeating what IniciarContagemScanner does after opening a section.
     */
    public void eMBackContagem(View view) {
        statusLaser = StatusLaser.codigobarras;
        if (MainActivity.modo_patrimonial) {
            mostraViewPatrimonial();
        } else {
            mostraViewContagem();
        }
        if (!EntradaManual) {
            Button btnAgrupar = findViewById(R.id.button5);
            btnAgrupar.setVisibility(View.GONE);
        }
        Float zero = 0f;
        // Section total from mapSecaoQtd, 0 when the section has no reading yet.
        zero = MainActivity.mapSecaoQtd.get(SecaoIDSelected) != null ? MainActivity.mapSecaoQtd.get(SecaoIDSelected) : zero;
        TextView txtTotalContagemQtd = findViewById(R.id.txtContTotSec);
        txtTotalContagemQtd.setText(zero.toString());
        TextView txtTituloContagem = findViewById(R.id.txtContTitSec);
        txtTituloContagem.setText(SecaoSelected);
        // Screen flags flip so the list runnables stop touching views from the count list layout.
        ContagemInView = true;
        ViewContagemInView = false;
        CheckBox checkqtdAuto = findViewById(R.id.ck_auto_qtd);
        if (checkqtdAuto != null) checkqtdAuto.setChecked(contagemAuto);
        startScanner();
    }

    /**
     * Toggles the count list between grouped totals and individual rows, deciding from the button
     * label: "AGRUPAR" loads grouped totals and relabels the button "DESAGRUPAR", anything else
     * loads individual rows with edit support and relabels it "AGRUPAR".
     */
    public void changeContagemAgrupar(View view) {
        EditText etFiltro = findViewById(R.id.searchContagem);
        etFiltro.setText("");
        // The filter is cleared first so the list being loaded is not narrowed by an old search.
        if (etFiltro.hasFocus()) etFiltro.clearFocus();
        new Thread(new Runnable() {
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The query and adapter building run inside this runnable on the main thread; the
                // worker thread only posts it.
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!ViewContagemInView) return;
                        final Button btnAgrupar = findViewById(R.id.btnAgrupar);
                        btnAgrupar.setEnabled(false);
                        ProgressBar pb = findViewById(R.id.pbVerContagem);
                        pb.setVisibility(View.VISIBLE);
                        if (btnAgrupar.getText().toString().equals("AGRUPAR")) {
                            // Grouped rows have no per-row actions, so the click listener set
                            // below does nothing.
                            final ArrayList<Contagem> arrContagemSecao = dbContagem.listContagem(SecaoIDSelected, true, false);
                            pb.setVisibility(View.GONE);
                            ArrayAdapter<Contagem> contagemAdapter = new ArrayAdapter<Contagem>(getBaseContext(), android.R.layout.simple_list_item_2, android.R.id.text1, arrContagemSecao) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    TextView text1 = view.findViewById(android.R.id.text1);
                                    TextView text2 = view.findViewById(android.R.id.text2);
                                    if (ValidarProdutos) {
                                        text1.setText(arrContagemSecao.get(position).getName() + " - " + arrContagemSecao.get(position).getBarcode());
                                    } else {
                                        text1.setText(arrContagemSecao.get(position).getBarcode());
                                    }
                                    text2.setText("Quantidade: " + arrContagemSecao.get(position).getQtd());
                                    return view;
                                }
                            };
                            ListView ListContagemProd = findViewById(R.id.listContagemProdutos);
                            ListContagemProd.setAdapter(contagemAdapter);
                            ListContagemProd.setTextFilterEnabled(true);
                            ListContagemProd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                                }
                            });
                            btnAgrupar.setText("DESAGRUPAR");
                        } else {
                            final ArrayList<Contagem> arrContagemSecao = dbContagem.listContagem(SecaoIDSelected, false, false);
                            pb.setVisibility(View.GONE);
                            final ArrayAdapter<Contagem> contagemAdapter = new ArrayAdapter<Contagem>(getBaseContext(), android.R.layout.simple_list_item_2, android.R.id.text1, arrContagemSecao) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    TextView text1 = view.findViewById(android.R.id.text1);
                                    TextView text2 = view.findViewById(android.R.id.text2);
                                    String prodtext = ValidarProdutos ? arrContagemSecao.get(position).getName() + " - " + arrContagemSecao.get(position).getBarcode() : arrContagemSecao.get(position).getBarcode();
                                    text1.setText(HabilitarLote ? prodtext + "\nLote:" + arrContagemSecao.get(position).getLoteextra() : prodtext);
                                    // Individual rows show the quantity, whether the row was sent,
                                    // and its observation.
                                    text2.setText("Quantidade: " + arrContagemSecao.get(position).getQtd() + "\n" + (arrContagemSecao.get(position).getEnviado() ? "Enviado" : "Não enviado") + '\n' + (arrContagemSecao.get(position).getObs()));
                                    return view;
                                }
                            };
                            ListView ListContagemProd = findViewById(R.id.listContagemProdutos);
                            ListContagemProd.setAdapter(contagemAdapter);
                            ListContagemProd.setTextFilterEnabled(true);
                            // Edit and delete dialogs are attached only when ManutencaoContagem
                            // allows changing the count.
                            if (ManutencaoContagem) {
                                ListContagemProd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(final AdapterView<?> adapter, final View view, final int position, long id) {
                                        // The scanner is switched off while the edit dialog is
                                        // open; each dialog button turns it back on.
                                        stopScanner();
                                        final TextView text2 = view.findViewById(android.R.id.text2);
                                        Contagem sCont = (Contagem) adapter.getItemAtPosition(position);
                                        final String sProd = ValidarProdutos ? sCont.getName() : sCont.getBarcode();
                                        final Float qtd = sCont.getQtd();
                                        final Integer sKey = sCont.getId();
                                        final EditText EditQtd = new EditText(getBaseContext());
                                        EditQtd.setText(qtd.toString());
                                        EditQtd.setTextColor(getResources().getColor(R.color.colorPrimary));
                                        EditQtd.setHintTextColor(getResources().getColor(R.color.colorPrimary));
                                        EditQtd.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                        EditQtd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                        EditQtd.setGravity(Gravity.CENTER);
                                        LinearLayout ll = new LinearLayout(getBaseContext());
                                        ll.setOrientation(LinearLayout.VERTICAL);
                                        ll.setGravity(Gravity.CENTER_HORIZONTAL);
                                        EditQtd.setSingleLine(true);
                                        ll.setPadding(35, 0, 35, 0);
                                        EditQtd.setHint("Quantidade");
                                        ll.addView(EditQtd);
                                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Editar registro")
                                                .setMessage(sProd)
                                                .setView(ll)
                                                .setCancelable(false)
                                                .setNeutralButton("CANCELAR", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        startScanner();
                                                    }

                                                })
                                                .setNegativeButton("APAGAR", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        AlertDialog alertDialogConfirma = new AlertDialog.Builder(MainActivity.this)
                                                                .setTitle("Confirmação")
                                                                .setMessage("Você tem certeza que deseja excluir o registro " + sProd + "?")
                                                                .setCancelable(false)
                                                                .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(final DialogInterface dialog, int which) {
                                                                        startScanner();
                                                                    }
                                                                })
                                                                .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(final DialogInterface dialog, int which) {
                                                                        // Deletes the row by its id and removes it from the
                                                                        // adapter so the list updates without reloading.
                                                                        dbContagem.ApagarRegistro(sKey);
                                                                        Contagem sCont = contagemAdapter.getItem(position);
                                                                        contagemAdapter.remove(sCont);
                                                                        startScanner();
                                                                    }
                                                                })
                                                                .show();
                                                        Button b2 = alertDialogConfirma.getButton(DialogInterface.BUTTON_POSITIVE);
                                                        b2.setTextColor(getResources().getColor(R.color.colorAccent));
                                                    }
                                                })
                                                .setPositiveButton("ATUALIZAR", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        startScanner();
                                                        String qtdnova = EditQtd.getText().toString();
                                                        // Empty text and "0" are refused outright; "0.0"
                                                        // passes this test but parses to 0 and is refused by
                                                        // the check below.
                                                        if (qtdnova != null && qtdnova.length() >= 1 && !qtdnova.equals("0")) {
                                                            Float newqtd = 0F;
                                                            if (qtdnova != null && qtdnova.length() > 0) {
                                                                newqtd = Float.parseFloat(qtdnova);
                                                                if (newqtd > 0) {
                                                                    // Updates the stored row, its on-screen text and the
                                                                    // row object; the totals maps pick up the change the
                                                                    // next time reloadMapsTotais runs, for example on
                                                                    // returning to the counting screen.
                                                                    dbContagem.UpdateRegistro(sKey, newqtd);
                                                                    text2.setText("Quantidade: " + newqtd.toString());
                                                                    sCont.setQtd(newqtd);
                                                                } else {
                                                                    alertQtdInvalida();
                                                                }
                                                            }
                                                        } else {
                                                            alertQtdInvalida();
                                                        }
                                                    }
                                                })
                                                .show();
                                        Button btnAtualizar = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        btnAtualizar.setTextColor(getResources().getColor(R.color.colorAccent));
                                        Button btnApagar = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                        btnApagar.setTextColor(getResources().getColor(R.color.colorAccent));
                                    }
                                });
                            }
                            btnAgrupar.setText("AGRUPAR");
                        }
                        btnAgrupar.setEnabled(true);
                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();

        // Focus goes to the search field so typed or scanned text filters the list.
        EditText editTextfiltro = findViewById(R.id.searchContagem);
        editTextfiltro.requestFocus();
    }

    /**
     * Rebuilds the count list from a filtered query; it reads the button label the other way round
     * from changeContagemAgrupar, so a label other than "AGRUPAR" means grouped totals are on
     * screen and the grouped query is used.
     */
    public void filterContagemSecao(final String filtro) {
        new Thread(new Runnable() {
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // Each keystroke and each scan in the selectColeta state calls this, and
                        // the posted runnable exits if the list screen has already been left.
                        if (!ViewContagemInView) return;

                        final Button btnAgrupar = findViewById(R.id.btnAgrupar);

                        if (!btnAgrupar.getText().toString().equals("AGRUPAR")) {
                            final ArrayList<Contagem> arrContagemSecao = dbContagem.listContagemFiltro(filtro, SecaoIDSelected, true);
                            ArrayAdapter<Contagem> contagemAdapter = new ArrayAdapter<Contagem>(getBaseContext(), android.R.layout.simple_list_item_2, android.R.id.text1, arrContagemSecao) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    TextView text1 = view.findViewById(android.R.id.text1);
                                    TextView text2 = view.findViewById(android.R.id.text2);
                                    text1.setText(ValidarProdutos ? arrContagemSecao.get(position).getName() + " - " + arrContagemSecao.get(position).getBarcode() : arrContagemSecao.get(position).getBarcode());
                                    text2.setText("Quantidade: " + arrContagemSecao.get(position).getQtd());
                                    return view;
                                }
                            };
                            ListView ListContagemProd = findViewById(R.id.listContagemProdutos);
                            ListContagemProd.setAdapter(contagemAdapter);
                            ListContagemProd.setTextFilterEnabled(true);
                        } else {
                            final ArrayList<Contagem> arrContagemSecao = dbContagem.listContagemFiltro(filtro, SecaoIDSelected, false);
                            final ArrayAdapter<Contagem> contagemAdapter = new ArrayAdapter<Contagem>(getBaseContext(), android.R.layout.simple_list_item_2, android.R.id.text1, arrContagemSecao) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    TextView text1 = view.findViewById(android.R.id.text1);
                                    TextView text2 = view.findViewById(android.R.id.text2);
                                    String prodtext = ValidarProdutos ? arrContagemSecao.get(position).getName() + " - " + arrContagemSecao.get(position).getBarcode() : arrContagemSecao.get(position).getBarcode();
                                    text1.setText(HabilitarLote ? prodtext + "\nLote: " + arrContagemSecao.get(position).getLoteextra() : prodtext);
                                    text2.setText("Quantidade: " + arrContagemSecao.get(position).getQtd() + '\n' + (arrContagemSecao.get(position).getEnviado() ? "Enviado" : "Não enviado") + '\n' + (arrContagemSecao.get(position).getObs()));
                                    return view;
                                }
                            };
                            ListView ListContagemProd = findViewById(R.id.listContagemProdutos);
                            ListContagemProd.setAdapter(contagemAdapter);
                            ListContagemProd.setTextFilterEnabled(true);
                            if (ManutencaoContagem) {
                                ListContagemProd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(final AdapterView<?> adapter, final View view, final int position, long id) {
                                        stopScanner();
                                        final TextView text2 = view.findViewById(android.R.id.text2);
                                        Contagem sCont = (Contagem) adapter.getItemAtPosition(position);
                                        // In this dialog the message shows name and barcode, while
                                        // the one in changeContagemAgrupar shows the name alone.
                                        final String sProd = ValidarProdutos ? sCont.getName() + " - " + sCont.getBarcode() : sCont.getBarcode();
                                        final Float qtd = sCont.getQtd();
                                        final Integer sKey = sCont.getId();
                                        final EditText EditQtd = new EditText(getBaseContext());
                                        EditQtd.setText(qtd.toString());
                                        EditQtd.setTextColor(getResources().getColor(R.color.colorPrimary));
                                        EditQtd.setHintTextColor(getResources().getColor(R.color.colorPrimary));
                                        EditQtd.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                        EditQtd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                        EditQtd.setGravity(Gravity.CENTER);
                                        LinearLayout ll = new LinearLayout(getBaseContext());
                                        ll.setOrientation(LinearLayout.VERTICAL);
                                        ll.setGravity(Gravity.CENTER_HORIZONTAL);
                                        EditQtd.setSingleLine(true);
                                        ll.setPadding(35, 0, 35, 0);
                                        EditQtd.setHint("Quantidade");
                                        ll.addView(EditQtd);
                                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Editar registro")
                                                .setMessage(sProd)
                                                .setView(ll)
                                                .setCancelable(false)
                                                .setNeutralButton("CANCELAR", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        startScanner();
                                                    }

                                                })
                                                .setNegativeButton("APAGAR", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        AlertDialog alertDialogConfirma = new AlertDialog.Builder(MainActivity.this)
                                                                .setTitle("Confirmação")
                                                                .setMessage("Você tem certeza que deseja excluir o registro " + sProd + "?")
                                                                .setCancelable(false)
                                                                .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(final DialogInterface dialog, int which) {
                                                                        startScanner();
                                                                    }
                                                                })
                                                                .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(final DialogInterface dialog, int which) {
                                                                        dbContagem.ApagarRegistro(sKey);
                                                                        Contagem sCont = contagemAdapter.getItem(position);
                                                                        contagemAdapter.remove(sCont);
                                                                        startScanner();
                                                                    }
                                                                })
                                                                .show();
                                                        Button b2 = alertDialogConfirma.getButton(DialogInterface.BUTTON_POSITIVE);
                                                        b2.setTextColor(getResources().getColor(R.color.colorAccent));
                                                    }
                                                })
                                                .setPositiveButton("ATUALIZAR", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        startScanner();
                                                        String qtdnova = EditQtd.getText().toString();
                                                        if (qtdnova != null && qtdnova.length() >= 1 && !qtdnova.equals("0")) {
                                                            Float newqtd = 0F;
                                                            if (qtdnova != null && qtdnova.length() > 0) {
                                                                newqtd = Float.parseFloat(qtdnova);
                                                                if (newqtd > 0) {
                                                                    dbContagem.UpdateRegistro(sKey, newqtd);
                                                                    text2.setText("Quantidade: " + newqtd.toString());
                                                                    sCont.setQtd(newqtd);
                                                                } else {
                                                                    alertQtdInvalida();
                                                                }
                                                            }
                                                        } else {
                                                            alertQtdInvalida();
                                                        }
                                                    }
                                                })
                                                .show();
                                        Button btnAtualizar = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        btnAtualizar.setTextColor(getResources().getColor(R.color.colorAccent));
                                        Button btnApagar = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                        btnApagar.setTextColor(getResources().getColor(R.color.colorAccent));
                                    }
                                });
                            }
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();
    }


    /**
     * Opens the count list for the current section with grouped totals; statusLaser becomes
     * selectColeta so scans filter the list instead of being counted.
     */
    public void verContagemSecao(View view) {
        statusLaser = StatusLaser.selectColeta;
        SecoesInView = false;
        setContentView(R.layout.vercontagem);
        ViewContagemInView = true;
        ContagemInView = false;
        new Thread(new Runnable() {
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!ViewContagemInView) return;
                        ProgressBar pb = findViewById(R.id.pbVerContagem);
                        // The grouped query runs on the main thread inside the posted runnable,
                        // after which the progress bar is hidden.
                        final ArrayList<Contagem> arrContagemSecao = dbContagem.listContagem(SecaoIDSelected, true, false);
                        pb.setVisibility(View.GONE);
                        ArrayAdapter<Contagem> contagemAdapter = new ArrayAdapter<Contagem>(getBaseContext(), android.R.layout.simple_list_item_2, android.R.id.text1, arrContagemSecao) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView text1 = view.findViewById(android.R.id.text1);
                                TextView text2 = view.findViewById(android.R.id.text2);
                                if (ValidarProdutos) {
                                    text1.setText(arrContagemSecao.get(position).getName() + " - " + arrContagemSecao.get(position).getBarcode());
                                } else {
                                    text1.setText(arrContagemSecao.get(position).getBarcode());
                                }
                                text2.setText("Quantidade: " + arrContagemSecao.get(position).getQtd());
                                return view;
                            }
                        };
                        ListView ListContagemProd = findViewById(R.id.listContagemProdutos);
                        ListContagemProd.setAdapter(contagemAdapter);
                        ListContagemProd.setTextFilterEnabled(true);
                        EditText editTextfiltro = findViewById(R.id.searchContagem);
                        editTextfiltro.requestFocus();
                        // The watcher is attached after the first list is set, so each later text
                        // change calls filterContagemSecao with the whole current text.
                        editTextfiltro.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                filterContagemSecao(s.toString());
                            }
                        });
                    }
                };
                mainHandler.post(myRunnable);
            }

        }).start();
    }

    /**
     * Alert for a quantity refused by the edit dialog, with the error sound.
     */
    public void alertQtdInvalida() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Erro")
                .setMessage("Quantidade inválida.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                    }

                })
                .show();
        Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(getResources().getColor(R.color.colorAccent));
        PlayErrorSound();
    }

    public void alertSecaoExiste() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Erro")
                .setMessage("Esta seção já está cadastrada.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                    }

                })
                .show();
        Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Creates a new player per call and releases it when playback ends, so repeated errors do not
     * share one player.
     */
    public void PlayErrorSound() {
        MediaPlayer errorSound = MediaPlayer.create(getBaseContext(), R.raw.beep5);
        errorSound.start();
        errorSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });
    }

    public void hideKeyboard(View view) {
        keyboard(view, false);
    }

    /**
     * true shows the keyboard with an implicit toggle; false hides it using the view's window
     * token. Failures, such as a view with no window, are swallowed.
     */
    public void keyboard(View view, Boolean sB) {
        try {
            if (sB) {
                InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else {
                InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the selected company: checks a company and deviceId exist, clears the totals maps,
     * opens the six per-company databases named "<id>_Secoes", "<id>_Contagem" and so on, then
     * starts the chain ObterConfiguracoes, VerificarVersaoDB, UpdateProdutos, which ends on the
     * section list.
     */
    public void setEmpresa(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Write permission is re-read here because it can be revoked while the app is running.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                write_internal_permission = false;
            }
        } else {
            write_internal_permission = true;
        }
        if (EmpresaIDSelected == null) {
            Snackbar.make(findViewById(android.R.id.content), "Selecione uma empresa.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else if (deviceId == null) {
            Snackbar.make(findViewById(android.R.id.content), "Você precisa concender acesso as permissões.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            // Company 12 gets databases "12_Secoes", "12_Produtos", "12_Version",
            // "12_Configuracoes", "12_Contagem" and "12_Embalagens"; goToSelectEmpresa closes them
            // before another company is chosen.
            setContentView(R.layout.obtendosecoes);
            mapProdutosQtd.clear();
            mapSecaoQtd.clear();
            mapProdutosLoteQtd.clear();
            db_empresa_id = EmpresaIDSelected;
            dbSecoes = new DBSecoes(this, db_empresa_id.toString() + "_Secoes");
            dbProdutos = new DBProdutos(this, db_empresa_id.toString() + "_Produtos");
            dbVersion = new DBVersion(this, db_empresa_id.toString() + "_Version");
            dbConfiguracoes = new DBConfiguracoes(this, db_empresa_id.toString() + "_Configuracoes");
            dbContagem = new DBContagem(this, db_empresa_id.toString() + "_Contagem");
            dbEmbalagens = new DBEmbalagem(this, db_empresa_id.toString() + "_Embalagens");
            new ObterConfiguracoes().execute();
        }
    }

    /**
     * Returns to the section list, wiring the toolbar back button and menu, and schedules the
     * delayed section refresh.
     */
    public void backToSecoes(View view) {
        ViewContagemInView = false;
        SecoesInView = true;
        statusLaser = StatusLaser.selectSecao;
        setContentView(R.layout.selecionararea);

         ImageView backButton = findViewById(R.id.back_button);
         TextView title = findViewById(R.id.text_toolbar);
         // The toolbar title shows the company name chosen in the spinner.
         title.setText(EmpresaSelected);
         // Clique no botão de retorno para voltar para a lista de empresas
         backButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 goToSelectEmpresa(v);
             }
         });

         // Clique no botão de menu abre o menu de opções

        final ImageView menuButton = findViewById(R.id.menu_button);

        // The popup menu offers the catalogue download and the full upload.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });


        updateSecoesList();
        NovaSecaoInView = false;

        StartAutoUpdateSecoes();
    }

    /**
     * "menu_baixar" runs UpdateProdutos(true), which downloads products and then packagings;
     * "menu_enviar" sends every section with EnviarDadosContagem(0).
     */
    private void showMenu(View view) {

        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_baixar) {
                    UpdateProdutos(true);
                } else if (id == R.id.menu_enviar) {
                    EnviarDadosContagem(0);
                }
                return false;
            }
        });
        popupMenu.show();
    }

    public void backToEmpresas(View view) {
        SecoesInView = false;
        setContentView(R.layout.selecionarempresa);
        // Rebuilds the company spinner from the local company table.
        updateEmpresasSpinner();
    }

    public void atualizaEmpresa(View view) {
        // Refreshes the company list and re-checks the licence.
        new ObterEmpresas().execute();
        new ValidarTask().execute();
    }

    public void NovaSecao(View view) {
        SecoesInView = false;
        // In the secao state a scan fills the new section name field.
        statusLaser = StatusLaser.secao;
        setContentView(R.layout.novasecao);
        NovaSecaoInView = true;

    }

    public void NovaEmpresa(View view) {
        setContentView(R.layout.novaempresa);
    }

    /**
     * Saves a new local section after rejecting an existing name and then an empty name; the
     * button and field are disabled while saving, and the screen returns to the section list.
     */
    public void GravarSecao(View view) {
        statusLaser = StatusLaser.selectSecao;
        EditText newSec = findViewById(R.id.nSecName);
        newSec.onEditorAction(EditorInfo.IME_ACTION_DONE);
        if (dbSecoes.ExisteSecao(newSec.getText().toString(), EmpresaIDSelected)) {
            alertSecaoExiste();
            return;
        }
        if (newSec.getText().toString().length() < 1) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Erro")
                    .setMessage("Nome inválido.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                        }

                    })
                    .show();
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setTextColor(getResources().getColor(R.color.colorAccent));
            PlayErrorSound();
        } else {
            newSec.setEnabled(false);
            Button browseBtn = findViewById(R.id.btnGravarSec);
            browseBtn.setText("GRAVANDO...");
            browseBtn.setEnabled(false);
            dbSecoes.InserirSecao(newSec.getText().toString(), EmpresaIDSelected);
            goToSecoes();
            NovaSecaoInView = false;
        }
    }

    /**
     * Opens the section chosen in the list or by scan: stops the periodic refresh, reloads totals
     * and lets IniciarContagemScanner build the counting screen in onPostExecute.
     */
    public void iniciarContagemDirect() {
        StopAutoUpdateSecoes();
        SecoesInView = false;
        reloadMapsTotais();
        Snackbar.make(findViewById(android.R.id.content), "Iniciando, aguarde...", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
        IniciarContagemScanner ics = new IniciarContagemScanner();
        ics.execute();
    }

    /**
     * Clears the three totals maps and then asks the count database for the section, product and
     * product-lot totals of the open section; dbContagem must already be open and SecaoIDSelected
     * set.
     */
    private void reloadMapsTotais() {
        MainActivity.mapSecaoQtd.clear();
        MainActivity.mapProdutosQtd.clear();
        MainActivity.mapProdutosLoteQtd.clear();
        MainActivity.dbContagem.getTotalSecao(SecaoIDSelected);
        MainActivity.dbContagem.getTotalProdutos(SecaoIDSelected);
        MainActivity.dbContagem.getTotalProdutosLote(SecaoIDSelected);
    }

    /**
     * Disables the finish button, ignores scans in the outros state and lets
     * FinalizarContagemScanner export the file and return to the section list.
     */
    public void finalizarContagem(View view) {
        Button b = findViewById(R.id.btnFinalizar);
        b.setEnabled(false);
        b.setText("FINALIZANDO...");
        StartAutoUpdateSecoes();
        statusLaser = StatusLaser.outros;
        startScanner();
        FinalizarContagemScanner fcs = new FinalizarContagemScanner();
        fcs.execute();
    }

    public void detalharSecao() {
        SecoesInView = false;
        iniciarContagemDirect();
    }

    /**
     * After confirmation deletes the section and all its counts locally, then reloads the section
     * list.
     */
    public void excluirSecaoFromA(final Integer sid, String nome) {
        AlertDialog alertDialogFinal = new AlertDialog.Builder(this)
                .setTitle("Confirmação")
                .setMessage("Você tem certeza que deseja excluir a seção " + nome + "?\n\n(Toda a contagem dessa seção será apagada)")
                .setCancelable(false)
                .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dbSecoes.ApagarSecao(sid);
                        dbContagem.ZerarSecao(sid);
                        goToSecoes();
                    }
                })
                .show();
        Button b = alertDialogFinal.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * After confirmation deletes the section's counts but keeps the section, and reloads the
     * totals so the screen does not show old numbers.
     */
    public void zerarSecaoFromA(final Integer sid, String nome) {
        AlertDialog alertDialogFinal = new AlertDialog.Builder(this)
                .setTitle("Confirmação")
                .setMessage("Você tem certeza que deseja zerar a seção " + nome + "?")
                .setCancelable(false)
                .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dbContagem.ZerarSecao(sid);
                        reloadMapsTotais();
                        goToSecoes();
                    }
                })
                .show();
        Button b = alertDialogFinal.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Locks the form and starts GravaEmpresaTask, which reads the name from this field in its
     * background step.
     */
    public void GravarEmpresa(View view) {
        EditText Eempresa = findViewById(R.id.eTxtnEmp);
        Eempresa.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Eempresa.setEnabled(false);
        Button browseBtn = findViewById(R.id.btnGravarNEmp);
        browseBtn.setText("GRAVANDO...");
        browseBtn.setEnabled(false);
        new GravaEmpresaTask().execute();
    }

    /**
     * Shows the section list with toolbar handlers and loads it from the database; unlike
     * backToSecoes it does not schedule the periodic refresh.
     */
    public void goToSecoes() {
        statusLaser = StatusLaser.selectSecao;
        setContentView(R.layout.selecionararea);

        // Título da barra com o nome da empresa
        TextView title = findViewById(R.id.text_toolbar);
        title.setText(EmpresaSelected);

        // Acessa o botão "voltar"
        ImageView backButton = findViewById(R.id.back_button);

        // Clique no botão de voltar, para voltar para a tela de seleção de empresas
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSelectEmpresa(v);
            }
        });

        // Clique no botão de menu abre o menu de opções
        ImageView menuButton = findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        SecoesInView = true;

        updateSecoesList();
    }


    public void goToEmpresas() {
        SecoesInView = false;
        setContentView(R.layout.selecionarempresa);
        updateEmpresasSpinner();
    }

    /**
     * Leaves the company: closes the six per-company databases opened by setEmpresa, switches the
     * scanner off, cancels the pending refresh and re-checks the licence. dbEmpresas and dbTasks
     * stay open because the whole app uses them.
     */
    public void goToSelectEmpresa(View view) {
        SecoesInView = false;
        setContentView(R.layout.selecionarempresa);
        updateEmpresasSpinner();
        dbVersion.close();
        dbSecoes.close();
        dbProdutos.close();
        dbEmbalagens.close();
        dbConfiguracoes.close();
        dbContagem.close();
        stopScanner();
        StopAutoUpdateSecoes();

        new ValidarTask().execute();
    }

    /**
     * Replaces the token file with empty content, so the length check in onCreate fails next time,
     * and rebuilds the login form; the views are looked up again because setContentView inflated
     * new ones.
     */
    public void AppLogout(View view) {
        try {
            FileOutputStream stream = openFileOutput("UserToken", Context.MODE_PRIVATE);
            String sMsg = "";
            stream.write(sMsg.getBytes());
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppToken = null;
        setContentView(R.layout.login);
        mBtnLogin = findViewById(R.id.btnEntrar);
        mEmailLogin = findViewById(R.id.loginEmail);
        mSenhaLogin = findViewById(R.id.loginSenha);

        txtVersao = findViewById(R.id.txtVersao);
        if (txtVersao != null) txtVersao.setText("2.5.2");

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEmailLogin.onEditorAction(EditorInfo.IME_ACTION_DONE);
                mSenhaLogin.onEditorAction(EditorInfo.IME_ACTION_DONE);
                ///////////VERIFICA CONEXAO COM INTERNET////////////////////////////////
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                int connected = 0;
                if (activeNetwork != null) {
                    connected = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ? 1 : 0;
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) connected = 1;
                }
                if (connected == 0) {
                    Snackbar.make(view, "Verifique sua conexão com a internet.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    mBtnLogin.setEnabled(false);
                    mEmailLogin.setEnabled(false);
                    mSenhaLogin.setEnabled(false);
                    mBtnLogin.setText("VALIDANDO...");
                    new LoginTask().execute();
                }
            }
        });
    }

    /**
     * Progress text shown while the database version is checked.
     */
    public void updateTextVersaoDB() {
        final TextView txtgetSec = findViewById(R.id.txtgetSec);
        txtgetSec.setText("Verificando versão do banco de dados...");
    }

    /**
     * Updates the progress label when the current layout has one; other layouts are skipped.
     */
    public void updateTextProdutos(String prods) {
        final TextView txtgetSec = findViewById(R.id.txtgetSec);
        if (txtgetSec != null) txtgetSec.setText(prods);
    }

    /**
     * Reads the companies on a worker thread and builds the spinner on the main thread, restoring
     * the previous selection by id.
     */
    public void updateEmpresasSpinner() {
        txtVersao = findViewById(R.id.txtVersao);
        txtVersao.setText("2.5.2");

        new Thread(new Runnable() {
            public void run() {
                final ArrayList<Empresas> nEmpList = dbEmpresas.listEmpresas();
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ArrayAdapter<Empresas> empresaAdapter = new ArrayAdapter<Empresas>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, nEmpList);
                        empresaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        Spinner nEmp = findViewById(R.id.spinnerEmpresas);
                        nEmp.setAdapter(empresaAdapter);
                        if (EmpresaIDSelected != null) {
                            // Selection is restored by comparing ids, because the adapter holds
                            // new objects after each reload.
                            for (int i = 0; i < empresaAdapter.getCount(); i++) {
                                if (empresaAdapter.getItem(i).getId().intValue() == EmpresaIDSelected.intValue()) {
                                    nEmp.setSelection(i);
                                    break;
                                }
                            }
                        }
                        // The spinner also reports its first selection after layout, so the first
                        // or restored company becomes EmpresaIDSelected without a tap.
                        nEmp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                Empresas nEmp = (Empresas) adapterView.getSelectedItem();
                                EmpresaSelected = nEmp.getName();
                                EmpresaIDSelected = nEmp.getId();
                            }

                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();
    }

    /**
     * Loads the sections on the calling thread and binds them in a posted runnable: each row shows
     * name, quantity and a sent or pending icon; a tap opens the section, a long press offers
     * resend or delete.
     */
    public void updateSecoesList() {
        final ArrayList<Secoes> nSecList = dbSecoes.listSecoes(EmpresaIDSelected, 0);
        statusLaser = StatusLaser.selectSecao;
        new Thread(new Runnable() {
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ArrayAdapter<Secoes> secoesAdapter = new ArrayAdapter<Secoes>(getBaseContext(), R.layout.lists_2_columns, R.id.text_title, nSecList) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView text1 = view.findViewById(R.id.text_title);
                                TextView text2 = view.findViewById(R.id.text_qtd);
                                ImageView status = view.findViewById(R.id.ico_status);
                                text1.setText(nSecList.get(position).getName());
                                text2.setText(nSecList.get(position).getQtd() + "");
                                if (nSecList.get(position).getEnviado() == true) {
                                    status.setImageResource(R.drawable.ic_circle_ok);
                                } else {
                                    status.setImageResource(R.drawable.ic_circle_not);
                                }
                                return view;
                            }
                        };
                        final ListView nSecListItems = findViewById(R.id.ListSecoes);
                        nSecListItems.setAdapter(secoesAdapter);

                        nSecListItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long arg) {
                                Secoes sItem = (Secoes) adapter.getItemAtPosition(position);
                                final String nSec = sItem.getName();
                                final Integer iSec = sItem.getId();
                                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Manutenção da seção")
                                        .setMessage("Selecione a opção para a seção " + nSec + ".")
                                        .setCancelable(false)
                                        .setNeutralButton("CANCELAR", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, int which) {
                                            }

                                        })
                                        .setNegativeButton("REENVIAR", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, int which) {
                                                // Resends this section alone, which passes its id to
                                                // EnviarDadosContagem and uploads only rows not yet
                                                // sent.
                                                EnviarDadosContagem(iSec);
                                            }
                                        })
                                        .setPositiveButton("APAGAR", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, int which) {
                                                excluirSecaoFromA(iSec, nSec);
                                            }
                                        })
                                        .show();
                                Button btnReenviar = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                btnReenviar.setTextColor(getResources().getColor(R.color.colorAccent));
                                Button btnApagar = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                btnApagar.setTextColor(getResources().getColor(R.color.colorAccent));
                                return true;
                            }
                        });
                        nSecListItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                                Secoes sItem = (Secoes) adapter.getItemAtPosition(position);
                                SecaoSelected = sItem.getName();
                                SecaoIDSelected = sItem.getId();
                                // The list is disabled after a tap so a second tap cannot open the
                                // section twice while it loads.
                                nSecListItems.setEnabled(false);
                                detalharSecao();
                            }
                        });
                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();

    }

    /**
     * true downloads the catalogue; false skips the download and goes back to the section list
     * with the periodic refresh scheduled and the scanner on.
     */
    public void UpdateProdutos(boolean updateProds) {
        if (updateProds) {
            ObterProdutos();
        } else {
            StartAutoUpdateSecoes();
            goToSecoes();
            startScanner();
        }
    }

    public void closeApp(View view) {
        finish();
    }

    /**
     * Checks the battery once a minute; a level above 0 and below 5, such as 4.0, cancels pending
     * work, closes the open databases and shows the battery screen without rescheduling, while 0
     * or 5 and above schedules the next check.
     */
    public void StartBatteryCheck() {
        handlerBattery.postDelayed(new Runnable() {
            public void run() {
                Float level = batteryLevel();
                if (level != 0 && level < 5) {
                    StopAutoUpdateSecoes();
                    taskshandler.removeMessages(0);
                    if (dbContagem != null) dbContagem.close();
                    if (dbProdutos != null) dbProdutos.close();
                    if (dbSecoes != null) dbSecoes.close();
                    if (dbTasks != null) dbTasks.close();
                    if (dbEmpresas != null) dbEmpresas.close();
                    if (dbConfiguracoes != null) dbConfiguracoes.close();
                    if (dbVersion != null) dbVersion.close();
                    setContentView(R.layout.bateria);
                } else {
                    StartBatteryCheck();
                }
            }
        }, 1000 * 60);
    }

    /**
     * Sets UpdateSecoes and schedules one AutoUpdateSecoes run seven seconds later.
     */
    public void StartAutoUpdateSecoes() {
        UpdateSecoes = true;
        handlerAutoUpdateSecoes.postDelayed(new Runnable() {
            public void run() {
                new AutoUpdateSecoes().execute();
            }
        }, 7000);
    }

    public void StopAutoUpdateSecoes() {
        UpdateSecoes = false;
        // Runnables posted to a Handler are queued with what 0, so removeMessages(0) also drops
        // the pending refresh.
        handlerAutoUpdateSecoes.removeMessages(0);
    }

    //////////////////TASKS COM AsyncTask///////////////////////////////
    private class ValidarTask extends AsyncTask<String, Void, JSONObject> {

        protected void onPreExecute() { }

        protected JSONObject doInBackground(String... params) {
            ConnectivityManager cm = (ConnectivityManager) MainActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean connected = activeNetwork != null;
            // Any active network counts here, unlike the Wi-Fi or mobile test used elsewhere;
            // offline returns null and onPostExecute then relies on the stored licence.
            if (connected == false) return null;
            String data = "AppToken=" + AppToken + "&mac=" + deviceId;
            URL url = null;
            try {
                url = new URL(AppURL() + "?act=validaLicenca");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            URLConnection conn = null;
            try {
                conn = url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // setDoOutput(true) makes the request a POST carrying the form data written next.
            conn.setDoOutput(true);
            OutputStreamWriter wr = null;
            try {
                wr = new OutputStreamWriter(conn.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                wr.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                wr.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String line = null;

            // Read Server Response
            while (true) {
                try {
                    // Reads the whole response line by line into one string, dropping the line
                    // breaks.
                    if (!((line = reader.readLine()) != null)) break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sb.append(line);
            }
            String retorno = sb.toString();
            try {
                wr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            JSONObject alicenca = null;
            try {
                // An empty or non-JSON reply leaves the result null, which onPostExecute treats
                // like being offline.
                alicenca = new JSONObject(retorno);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return alicenca;
        }

        protected void onPostExecute(JSONObject alicenca) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                // The licence store is created on first use, named after the current token so each
                // login keeps its own record.
                if (MainActivity.dbLicenca == null) MainActivity.dbLicenca = new DBLicenca(MainActivity.getContext(), MainActivity.AppToken + "_licenca_app");
                Date ultimaverificacao = MainActivity.dbLicenca.getUltimaverificacao();
                Date dataInicio = MainActivity.dbLicenca.getDataInicial();
                Date dataAtual = new Date();
                // A device clock earlier than the last recorded verification is refused, so
                // setting the date back cannot extend a licence; a start date in the future is
                // refused too.
                if (dataAtual.before(ultimaverificacao)){
                    messageLicenca("Não foi possível encontrar sua licença, verifique se a data do dispositivo esta correta!");
                    return;
                }else{
                    if (dataInicio.after(dataAtual)){
                        messageLicenca("Sua licença só inicia na data: " + df.format(dataInicio));
                        return;
                    }
                }
                Date dataFim = null;
                // Offline or unparseable replies use the end date stored by a previous successful
                // check.
                if (alicenca == null){
                    dataFim = MainActivity.dbLicenca.getDataFinal();
                }else{
                    if(alicenca.has("success")){
                        if(alicenca.getBoolean("success")){
                            JSONObject licencaGet = new JSONObject(alicenca.getString("data"));
                            // A successful reply is stored locally, then the end date is the start
                            // date (yyyy-MM-dd) plus the number of days: a 30-day licence ends 30
                            // days after its start.
                            MainActivity.dbLicenca.inserirLicenca(licencaGet.getString("data_inicial"), licencaGet.getInt("dias"), licencaGet.getInt("qtd"));
                            Calendar cal = Calendar.getInstance();
                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                Date dtInicial = simpleDateFormat.parse(licencaGet.getString("data_inicial"));
                                cal.setTime(dtInicial);
                                cal.add(Calendar.DATE, licencaGet.getInt("dias"));
                                dataFim = cal.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }else{
                            // A reply with success false shows the server's message and stops.
                            messageLicenca(alicenca.getString("message"));
                            return;
                        }
                    }
                }
                // A reply without a "success" key leaves dataFim null, which ends in the "not
                // found" message like a missing stored licence.
                if (dataFim != null) {
                    if (dataFim.before(dataAtual)){
                        messageLicenca("Licença expirada data " + df.format(dataFim));
                        return;
                    }else{
                        // A valid licence only updates the label; no dialog is shown.
                        setDateLicenca(dataFim);
                    }
                }else{
                    messageLicenca("Não foi possível encontrar a licença de uso");
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The licence label exists on some layouts only, so a missing view is skipped.
     */
    private void setDateLicenca(Date dt){
        TextView textLicenca = findViewById(R.id.textLicenca);
        if (textLicenca != null) {
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            textLicenca.setText("Licença valida até: " + df.format(dt));
        }
    }

    /**
     * Blocking licence dialog: SAIR logs out, RECARREGAR runs ValidarTask again.
     */
    private void messageLicenca(String message) {
        AlertDialog alertLicenca = new AlertDialog.Builder(MainActivity.this)
                .setTitle("LICENÇA DE USO")
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("SAIR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        AppLogout(null);
                    }
                })
                .setPositiveButton("RECARREGAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        new ValidarTask().execute();
                    }
                })
                .show();
        Button bBsair = alertLicenca.getButton(DialogInterface.BUTTON_NEGATIVE);
        bBsair.setTextColor(getResources().getColor(R.color.colorAccent));
        Button bBrecarrega = alertLicenca.getButton(DialogInterface.BUTTON_POSITIVE);
        bBrecarrega.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Replaces the local catalogue: asks for the product total, clears the table, then a worker
     * thread fetches pages of 10000 by offset and inserts them while a second thread pushes
     * progress to the dialog; packagings follow once it ends.
     */
    private void ObterProdutos() {

        final ProgressDialog progressBar = new ProgressDialog(this);
        final DownloadProdutos downloadProd = new DownloadProdutos();
        final Integer downloaded = 10000;
        progress = 0;

        // The total is requested from the calling thread before any thread starts, and it also
        // sets the dialog maximum.
        final Integer totalprods = downloadProd.getTotalProdutos(db_empresa_id);
        cancelado = false;
        dbProdutos.LimparDB();

        updateTextProdutos("Obtendo produtos...");

        progressBar.setTitle("Baixando produtos");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setMax(totalprods);
        progressBar.show();
        progressBar.setCancelable(false);
        new Thread(new Runnable() {
            public void run() {
                // Busy loop copying progress into the dialog until it reaches the total or the
                // download is cancelled.
                while (progress < totalprods && !cancelado) {
                    // Atualiza a barra de progresso
                    progressBar.setProgress(progress);
                }
            }
        }).start();
        new Thread(new Runnable() {
            public void run() {
                Integer inicio = 0;
                dbProdutos.LimparDB();
                // Offsets advance by 10000 while they are at most the total: 25000 products give
                // requests at 0, 10000 and 20000, and a total of 0 still makes one request at
                // offset 0.
                while (inicio <= totalprods && !cancelado) {
                    JSONArray produtos = downloadProd.getProdutos(db_empresa_id, inicio, downloaded);
                    try {
                        boolean sucesso = dbProdutos.InserirLote(produtos);
                        if (sucesso) {
                            inicio += downloaded;
                            progress = inicio;
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("Erro")
                                            .setMessage("Erro ao baixar produtos")
                                            .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, int which) {

                                                }

                                            })
                                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, int which) {
                                                    cancelado = true;
                                                }

                                            })
                                            .show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A JSON error cancels the download, which also ends the progress loop.
                        cancelado = true;
                        e.printStackTrace();
                    }
                }
                progressBar.dismiss();
                Integer total = dbProdutos.getTotalProdutos();
                Snackbar.make(findViewById(android.R.id.content), "Download finalizado baixados " + total + " produtos com sucesso! ", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                // registerReceiver returns early when the receiver is already registered, so this
                // call adds no second registration.
                inializarScanner();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Packagings are downloaded next on the UI thread, because ObterEmbalagens
                        // builds a progress dialog.
                        ObterEmbalagens();
                    }
                });

            }
        }).start();
    }

    /**
     * Same paging scheme as ObterProdutos for packagings, skipped entirely when the server reports
     * none; here "Tentar novamente" restarts the whole packaging download.
     */
    private void ObterEmbalagens() {

        final ProgressDialog progressBar = new ProgressDialog(this);
        final DownloadEmbalagens downloadEmb = new DownloadEmbalagens();
        final Integer downloaded = 10000;
        progress = 0;

        final Integer totalRegistros = downloadEmb.getTotal(db_empresa_id);
        cancelado = false;

        if (totalRegistros > 0) {
            updateTextProdutos("Obtendo embalagens...");

            progressBar.setTitle("Baixando embalagens");
            progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBar.setMax(totalRegistros);
            progressBar.show();
            progressBar.setCancelable(false);
            new Thread(new Runnable() {
                public void run() {
                    while (progress < totalRegistros && !cancelado) {
                        // Atualiza a barra de progresso
                        progressBar.setProgress(progress);
                    }
                }
            }).start();
            new Thread(new Runnable() {
                public void run() {
                    Integer inicio = 0;
                    dbEmbalagens.LimparDB();
                    // The same offset rule applies: a total of 15000 gives requests at 0 and
                    // 10000.
                    while (inicio <= totalRegistros && !cancelado) {
                        JSONArray produtos = downloadEmb.get(db_empresa_id, inicio, downloaded);
                        try {
                            boolean sucesso = dbEmbalagens.InserirLote(produtos);
                            if (sucesso) {
                                inicio += downloaded;
                                progress = inicio;
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Erro")
                                                .setMessage("Erro ao baixar embalagens")
                                                .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        ObterEmbalagens();
                                                    }

                                                })
                                                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        cancelado = true;
                                                    }

                                                })
                                                .show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            cancelado = true;
                            e.printStackTrace();
                        }
                    }
                    progressBar.dismiss();
                    Integer total = dbEmbalagens.getTotal();
                    Snackbar.make(findViewById(android.R.id.content), "Download finalizado baixados " + total + " embalagens com sucesso! ", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    inializarScanner();
                }
            }).start();
        }
    }

    /**
     * Background fetch of the server version numbers for the open company; the section version is
     * parsed into this task's own db_secao_versao field, which shadows the activity field of the
     * same name.
     */
    private class AutoUpdateSecoes extends AsyncTask<String, Void, String> {
        Integer db_secao_versao = 0;

        protected void onPreExecute() {

        }

        protected String doInBackground(String... params) {

            Integer empresa_id = 0;
            String retorno = null;
            String data = "";
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            int connected = 0;
            if (activeNetwork != null) {
                connected = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ? 1 : 0;
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) connected = 1;
            }
            if (connected == 0) {
                retorno = "nointernet";
            } else {
                // Reads the company selected at run time, so a refresh that fires after switching
                // company asks for the new one.
                empresa_id = EmpresaIDSelected;
                data = "AppToken=" + AppToken + "&empresa_id=" + empresa_id;
                URL url = null;
                try {
                    url = new URL(AppURL() + "?act=db_version");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                URLConnection conn = null;
                try {
                    conn = url.openConnection();
                } catch (IOException e) {
                    retorno = "nointernet";
                    e.printStackTrace();
                }
                // The identity comparison works because retorno is assigned the same string
                // literal, and literals are interned.
                if (retorno == "nointernet") return retorno;
                conn.setDoOutput(true);
                OutputStreamWriter wr = null;
                try {
                    wr = new OutputStreamWriter(conn.getOutputStream());
                } catch (IOException e) {
                    retorno = "nointernet";
                    e.printStackTrace();
                }
                if (retorno == "nointernet") return retorno;

                try {
                    wr.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    wr.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                } catch (IOException e) {
                    retorno = "nointernet";
                    e.printStackTrace();
                }
                if (retorno == "nointernet") return retorno;

                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while (true) {
                    try {
                        if ((line = reader.readLine()) == null) break;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sb.append(line);
                }
                retorno = sb.toString();
                try {
                    wr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Integer sId = 0;
                try {
                    JSONObject newV = new JSONObject(retorno);
                    // Missing or invalid JSON leaves the version at 0.
                    sId = newV.getInt("secoes");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                db_secao_versao = sId;
                MainActivity.dbVersion.getVersaoSecoes();
                retorno = "ret";
            }
            return retorno;
        }

        protected void onPostExecute(String result) {
        }
    }

    /**
     * Downloads the company list in the background, then shows the company spinner and starts the
     * task worker.
     */
    private class ObterEmpresas extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {
            DownloadEmpresas downloadEmp = new DownloadEmpresas();
            downloadEmp.getEmpresas();
            return "ret";
        }

        protected void onPostExecute(String result) {
            setContentView(R.layout.selecionarempresa);
            updateEmpresasSpinner();
            StartTasksWorker sttws = new StartTasksWorker();
            sttws.execute();
        }
    }

    /**
     * Compares the server's product version with the local one: local 3 against server 5 sets
     * obter_produtos, equal or higher clears it; without internet it returns early with the flags
     * reset.
     */
    private class VerificarVersaoDB extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {


        }

        protected String doInBackground(String... params) {

            // The public version fields are reset first, so a failed check leaves them at 0 and
            // obter_produtos false.
            db_produto_versao = 0;
            db_secao_versao = 0;
            obter_produtos = false;
            Integer empresa_id = EmpresaIDSelected;

            boolean connected = false;
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                connected = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ? true : false;
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) connected = true;
            }
            if (connected == false) return "nointernet";

            String data = "";

            data = "AppToken=" + AppToken + "&empresa_id=" + empresa_id;
            URL url = null;
            try {
                url = new URL(AppURL() + "?act=db_version");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            URLConnection conn = null;
            try {
                conn = url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return "nointernet";
            }
            conn.setDoOutput(true);
            OutputStreamWriter wr = null;
            try {
                wr = new OutputStreamWriter(conn.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return "nointernet";
            }
            try {
                wr.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                wr.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
                return "nointernet";
            }

            StringBuilder sb = new StringBuilder();
            String line = null;

            // Read Server Response
            while (true) {
                try {
                    if ((line = reader.readLine()) == null) break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sb.append(line);
            }
            String retorno = sb.toString();
            try {
                wr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Integer pId = 0;
            Integer sId = 0;
            try {
                JSONObject newV = new JSONObject(retorno);
                // If "secoes" parses but "produtos" is missing, the section version is kept and
                // the product version stays 0.
                sId = newV.getInt("secoes");
                pId = newV.getInt("produtos");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            db_produto_versao = pId;
            db_secao_versao = sId;
            Integer versaoAtual = MainActivity.dbVersion.getVersaoProdutos();
            if (versaoAtual < pId) {
                obter_produtos = true;
            } else {
                obter_produtos = false;

            }
            return "ret";

        }


        /**
         * Continues to the section list whatever the version check returned.
         */
        protected void onPostExecute(String result) {
            UpdateProdutos(false);
        }
    }

    /**
     * Creates a company on the server from the name typed on the form; the reply "nova_empresa_ok"
     * also posts a creation log, and any reply other than "nointernet" is handled as success by
     * resultsGravarEmpresa.
     */
    private class GravaEmpresaTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {

            // The name is read from the view inside doInBackground; the field was disabled by
            // GravarEmpresa so it cannot change meanwhile.
            EditText Eempresa = findViewById(R.id.eTxtnEmp);
            String empresa = Eempresa.getText().toString();

            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            int connected = 0;
            if (activeNetwork != null) {
                connected = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ? 1 : 0;
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) connected = 1;
            }
            if (connected == 0) return "nointernet";

            String data = "";
            try {
                // The name is URL-encoded, so spaces and accents reach the server intact.
                data = "AppToken=" + AppToken + "&empresa=" + URLEncoder.encode(empresa, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            URL url = null;
            try {
                url = new URL(AppURL() + "?act=gravarEmpresa");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            URLConnection conn = null;
            try {
                conn = url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return "nointernet";
            }
            conn.setDoOutput(true);
            OutputStreamWriter wr = null;
            try {
                wr = new OutputStreamWriter(conn.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return "nointernet";
            }
            try {
                wr.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                wr.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
                return "nointernet";
            }

            StringBuilder sb = new StringBuilder();
            String line = null;

            // Read Server Response
            while (true) {
                try {
                    if ((line = reader.readLine()) == null) break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sb.append(line);
            }

            String retorno = sb.toString();
            try {
                wr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (retorno.equals("nova_empresa_ok")) {
                UploadLog log = new UploadLog();
                log.post(1, 0, "Novo inventário", "Criação do inventario: " + empresa);
            }
            return retorno;
        }


        protected void onPostExecute(String result) {
            resultsGravarEmpresa(result);
        }


    }

    /**
     * Starts the task worker off the main thread once the company list is shown.
     */
    private class StartTasksWorker extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {


        }

        protected String doInBackground(String... params) {
            TasksWorker tW = new TasksWorker();
            tW.Start();
            return "ret";
        }

        protected void onPostExecute(String result) {

        }
    }

    /**
     * The background step does nothing, so the counting screen is built in onPostExecute on the
     * main thread after the queue runs the task.
     */
    private class IniciarContagemScanner extends AsyncTask<String, Void, String> {


        protected void onPreExecute() {


        }

        protected String doInBackground(String... params) {

            return "initialized";
        }

        protected void onPostExecute(String result) {
            if (MainActivity.modo_patrimonial) {
                mostraViewPatrimonial();
            } else {
                mostraViewContagem();
            }
            // With manual entry off the manual-entry button is hidden.
            if (!EntradaManual) {
                Button btnAgrupar = findViewById(R.id.button5);
                btnAgrupar.setVisibility(View.GONE);
            }
            Float zero = 0f;
            zero = MainActivity.mapSecaoQtd.get(SecaoIDSelected) != null ? MainActivity.mapSecaoQtd.get(SecaoIDSelected) : zero;
            TextView txtTotalContagemQtd = findViewById(R.id.txtContTotSec);
            txtTotalContagemQtd.setText(zero.toString());
            TextView txtTituloContagem = findViewById(R.id.txtContTitSec);
            txtTituloContagem.setText(SecaoSelected);
            ContagemInView = true;
            iniciandoSecao = false;
        }
    }

    /**
     * Exports the company text file when write access is granted, then marks the counting screen
     * closed and shows the section list.
     */
    private class FinalizarContagemScanner extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {


        }

        protected String doInBackground(String... params) {
            // exportContagemTxt starts its own thread, so this step returns before the file is
            // written.
            if (write_internal_permission) exportContagemTxt(EmpresaIDSelected);
            return "deinitialized";
        }

        protected void onPostExecute(String result) {
            ContagemInView = false;
            goToSecoes();
        }
    }

    /**
     * Posts the URL-encoded e-mail and password to the login action and returns the raw reply,
     * which resultsLogin treats as a token unless it is "usuario_invalido" or the local
     * "nointernet".
     */
    private class LoginTask extends AsyncTask<String, Void, String> {


        protected void onPreExecute() {


        }

        protected String doInBackground(String... params) {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean connected = false;
            if (activeNetwork != null) {
                connected = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ? true : false;
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) connected = true;
            }
            String data = "";
            if (connected == false) return "nointernet";
            try {
                data = "email=" + URLEncoder.encode(mEmailLogin.getText().toString(), "UTF-8") + "&senha=" + URLEncoder.encode(mSenhaLogin.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            URL url = null;
            try {
                url = new URL(AppURL() + "?act=login");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            URLConnection conn = null;
            try {
                conn = url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return "nointernet";
            }
            conn.setDoOutput(true);
            OutputStreamWriter wr = null;
            try {
                wr = new OutputStreamWriter(conn.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return "nointernet";
            }
            try {
                wr.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                wr.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
                return "nointernet";
            }

            StringBuilder sb = new StringBuilder();
            String line = null;

            // Read Server Response
            while (true) {
                try {
                    if ((line = reader.readLine()) == null) break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sb.append(line);
            }
            String retorno = sb.toString();
            try {
                wr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return retorno;
        }

        protected void onPostExecute(String result) {
            resultsLogin(result);
        }
    }

    /**
     * Downloads the company's configuration and loads it from the local table, then starts the
     * database version check; it runs after setEmpresa opened dbConfiguracoes.
     */
    private class ObterConfiguracoes extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {


        }

        protected String doInBackground(String... params) {

            DownloadConfig downloadCONFIG = new DownloadConfig();
            downloadCONFIG.getConfig(EmpresaIDSelected);
            dbConfiguracoes.loadConfiguracoes();
            return "ret";


        }

        protected void onPostExecute(String result) {
            updateTextVersaoDB();
            VerificarVersaoDB vvdb = new VerificarVersaoDB();
            vvdb.execute();
        }
    }

    /**
     * The back key is ignored; the on-screen buttons handle navigation between screens.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Adds qtdAtual to the product, product-lot and section totals for produtoAtual and loteAtual
     * and shows the new values; product 789 at 2.0 with qtdAtual 1 becomes 3.0, and section total
     * 10 becomes 11.
     */
    public void carregaContagemTela() {
        TextView txQtdProd = findViewById(R.id.txQtdProd);
        TextView txtCodProd = findViewById(R.id.txtCodProd);
        TextView txtTCProd = findViewById(R.id.txtTCProd);
        TextView txtProduto = findViewById(R.id.txtProduto);
        TextView txtLoteColeta = findViewById(R.id.txtLoteColeta);
        TextView txtQtdTotalLote = findViewById(R.id.txtQtdTotalLote);
        TextView txtContTotSec = findViewById(R.id.txtContTotSec);
        TextView edCodColetado = findViewById(R.id.edCodColetado);

        txtTCProd.setText("Aguardando coleta...");

        float qtdtotalprod = 0;
        Float qtdprod = 0f;
        Float qtdlote = 0f;
        qtdprod = MainActivity.mapProdutosQtd.get(produtoAtual.getBarcode()) != null ? MainActivity.mapProdutosQtd.get(produtoAtual.getBarcode()) : 0;
        qtdtotalprod = qtdprod + qtdAtual;
        MainActivity.mapProdutosQtd.put(produtoAtual.getBarcode(), qtdtotalprod);
        // The lot key uses loteAtual, not the lot passed to processaColeta, so both must hold the
        // same lot when the reading is saved.
        qtdlote = MainActivity.mapProdutosLoteQtd.get(produtoAtual.getBarcode() + "-" + loteAtual) != null ? MainActivity.mapProdutosLoteQtd.get(produtoAtual.getBarcode() + "-" + loteAtual) : 0;
        float qtdtotalLote = qtdlote + qtdAtual;
        MainActivity.mapProdutosLoteQtd.put(produtoAtual.getBarcode() + "-" + loteAtual, qtdtotalLote);
        Float qtdtotalContagemSeção = 0f;
        qtdtotalContagemSeção = MainActivity.mapSecaoQtd.get(SecaoIDSelected) != null ? MainActivity.mapSecaoQtd.get(SecaoIDSelected) : 0;
        qtdtotalContagemSeção += qtdAtual;
        MainActivity.mapSecaoQtd.put(SecaoIDSelected, qtdtotalContagemSeção);
        // The section total was just stored in the map, so the first branch is taken after the
        // put.
        txtContTotSec.setText(MainActivity.mapSecaoQtd.get(SecaoIDSelected) != null ? MainActivity.mapSecaoQtd.get(SecaoIDSelected) + "" : qtdtotalContagemSeção + "");

        if (txQtdProd != null) txQtdProd.setText(qtdtotalprod + "");
        if (txtProduto != null) txtProduto.setText(produtoAtual.getProduto());
        if (txtCodProd != null) txtCodProd.setText(produtoAtual.getBarcode());
        if (txtLoteColeta != null) txtLoteColeta.setText(loteAtual);
        if (txtQtdTotalLote != null) txtQtdTotalLote.setText(qtdtotalLote + "");
        if (edCodColetado != null) edCodColetado.setText("");
    }


    /**
     * Broadcasts the disable command to the scanner input plugin so hardware reads stop reaching
     * the app.
     */
    public void disabledScann() {
        Intent disableIntent = new Intent();
        disableIntent.setAction(Constants.SCANNER_INPUT_PLUGIN);
        disableIntent.putExtra(Constants.EXTRA_PARAMETER, "DISABLE_PLUGIN");
        sendBroadcast(disableIntent);
    }

    /**
     * Broadcasts the enable command to the scanner input plugin.
     */
    public void enabledScann() {
        Intent enableIntent = new Intent();
        enableIntent.setAction(Constants.SCANNER_INPUT_PLUGIN);
        enableIntent.putExtra(Constants.EXTRA_PARAMETER, "ENABLE_PLUGIN");
        sendBroadcast(enableIntent);
    }

    /**
     * Interprets the login reply: "nointernet" and "usuario_invalido" unlock the form with a
     * message; any other text is stored as the token, written to the private token file, and
     * triggers the company download and licence check.
     */
    private void resultsLogin(String result) {
        View view = findViewById(android.R.id.content);
        if (result.equals("nointernet")) {
            Snackbar.make(view, "Verifique sua conexão com a internet.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            mBtnLogin.setText("ENTRAR");
            mBtnLogin.setEnabled(true);
            mEmailLogin.setEnabled(true);
            mSenhaLogin.setEnabled(true);
        } else {
            if (result.equals("usuario_invalido")) {
                mBtnLogin.setText("ENTRAR");
                mBtnLogin.setEnabled(true);
                mEmailLogin.setEnabled(true);
                mSenhaLogin.setEnabled(true);
                Snackbar.make(view, "Usuário ou senha inválido.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                AppToken = result;
                setContentView(R.layout.obtendoempresas);
                new ObterEmpresas().execute();
                ////// INICIALIZA VALIDACAO
                new ValidarTask().execute();
                Snackbar.make(view, "Autenticado com sucesso!", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                try {
                    // The token file is overwritten in private mode so the next launch skips the
                    // login form.
                    FileOutputStream stream = openFileOutput("UserToken", Context.MODE_PRIVATE);
                    stream.write(AppToken.getBytes());
                    stream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Offline failures show one snackbar at a time and unlock the form; otherwise the company list
     * is downloaded again on the calling thread and the company screen is shown.
     */
    private void resultsGravarEmpresa(String result) {
        View view = findViewById(android.R.id.content);
        if (result.equals("nointernet")) {
            Snackbar snackbar = Snackbar.make(view, "Verifique sua conexão com a internet.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null);
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {
                        SnackBarThread = false;
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    SnackBarThread = true;
                }
            });
            // SnackBarThread blocks a second snackbar while one is still shown.
            if (!SnackBarThread) snackbar.show();

            final EditText empresa = findViewById(R.id.eTxtnEmp);

            empresa.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    hideKeyboard(v);
                }
            });
            empresa.setEnabled(true);
            Button browseBtn = findViewById(R.id.btnGravarNEmp);
            browseBtn.setText("CADASTRAR");
            browseBtn.setEnabled(true);
        } else {
            DownloadEmpresas downloadEmp = new DownloadEmpresas();
            downloadEmp.getEmpresas();
            goToEmpresas();
        }
    }

    @Override
    protected void onResume() {
        // Resumes the scanner objects present and enables the plugin scanner whenever the activity
        // returns to the foreground.
        super.onResume();
        if (honey != null) {
            honey.resume();
        }

        if (isBlueBird) {
            bbresume();
        }
        startScanner();
    }

    @Override
    protected void onPause() {
        // Pauses the scanner objects present; the plugin scanner is not disabled here.
        super.onPause();
        if (honey != null) {
            honey.pause();
        }

        if (isBlueBird) {
            bbpause();
        }
    }

    @Override
    public void ReceiveBarcode(String data) {
        // Callback from the scanner library; handled exactly like a broadcast read.
        scannerBarcode(data);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A product registered for an unknown code is loaded by the barcode it returns, its
        // quantity is added to the totals with the current qtdAtual, and the quantity goes back to
        // 1.
        if (requestCode == REQUEST_CODE_CAD_PROD && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("BARCODE");
            produtoAtual = dbProdutos.ConsultarProduto(barcode);
            carregaContagemTela();
            startScanner();
            qtdAtual = 1;
        }
    }

    /**
     * Routes a scan according to statusLaser; a null state ignores it, as do the outros and nenhum
     * states.
     */
    private void scannerBarcode(String code) {
        if (statusLaser != null) {
            switch (statusLaser) {
                case codigobarras:
                    setBarcode(code);
                    break;
                case lote:
                    setLote(code);
                    break;
                case extra:
                    setExtra(code);
                    break;
                case quantidade:
                    try {
                        // A scanned quantity such as "12.5" becomes 12.5; text that is not a
                        // number shows an alert whose OK re-enables the scanner.
                        float fl = Float.parseFloat(code);
                        setQuantidade(fl);
                    } catch (NumberFormatException e) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setTitle("Erro")
                                .setMessage("Erro ao converter quantidade!")
                                .setCancelable(false) // This blocks the 'BACK' button
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        startScanner();
                                    }
                                })
                                .show();
                        Button b = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        b.setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                    break;
                case selectColeta:
                    filterContagemSecao(code);
                    break;
                case selectSecao:
                    // A scanned section code opens the matching section; codes that match no
                    // section are ignored.
                    Secoes sec = dbSecoes.getIdLocal(EmpresaIDSelected, code);
                    if (sec != null) {
                        SecaoIDSelected = sec.getId();
                        SecaoSelected = sec.getName();
                        detalharSecao();
                    }
                    break;
                case secao:
                    EditText newSecName = findViewById(R.id.nSecName);
                    // While creating a section, a scan fills the name field instead of being
                    // counted.
                    newSecName.setText(code);
                    break;
                case outros:
                    break;
                case nenhum:
                    break;
                default:
            }
        }
    }

    /**
     * Must run before bbresume, because resetCurrentView compares mSavedStatus, which initialize
     * sets.
     */
    public void inializarScanner() {
        initialize();
        registerReceiver();
    }

    /**
     * Re-registers the receiver and reopens the scanner if it was open before the pause.
     */
    public void bbresume() {
        registerReceiver();
        resetCurrentView();
    }

    private void resetCurrentView() {
        // Sends the open command only when the saved status is not closed and differs from the
        // current one.
        if (!mSavedStatus.equals(mCurrentStatus) && !mSavedStatus.equals(STATUS_CLOSE)) {
            Intent intent = new Intent();
            intent.setAction(Constants.ACTION_BARCODE_OPEN);
            intent.putExtra(Constants.EXTRA_HANDLE, mBarcodeHandle);
            intent.putExtra(Constants.EXTRA_INT_DATA3, SEQ_BARCODE_OPEN);
            sendBroadcast(intent);
        }
    }

    /**
     * Saves the current status, sends the close command, unregisters the receiver and marks the
     * scanner closed; bbresume reverses these steps.
     */
    public void bbpause() {
        mSavedStatus = mCurrentStatus;

        Intent intent = new Intent();
        intent.setAction(Constants.ACTION_BARCODE_CLOSE);
        intent.putExtra(Constants.EXTRA_HANDLE, mBarcodeHandle);
        intent.putExtra(Constants.EXTRA_INT_DATA3, SEQ_BARCODE_CLOSE);
        sendBroadcast(intent);
        unregisterReceiver();
        mCurrentStatus = STATUS_CLOSE;
    }

    private void initialize() {
        mCurrentStatus = STATUS_CLOSE;
        mSavedStatus = STATUS_CLOSE;
    }

    /**
     * Idempotent registration guarded by mIsRegisterReceiver; from Android 13 (TIRAMISU) a runtime
     * receiver must state whether it is exported, and RECEIVER_EXPORTED lets broadcasts from the
     * scanner services outside this app reach it.
     */
    private void registerReceiver() {
        if (mIsRegisterReceiver) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.PROFILE_INTENT_ACTION);
        filter.addAction(Constants.DATAWEDGE_RETURN_ACTION);
        filter.addAction(Constants.ACTION_BARCODE_CALLBACK_DECODING_DATA);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        mIsRegisterReceiver = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop pair registration with visibility, so reads arriving while the
        // activity is stopped are not delivered.
        registerReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    private void unregisterReceiver() {
        if (!mIsRegisterReceiver) return;
        unregisterReceiver(mReceiver);
        mIsRegisterReceiver = false;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only these two actions carry reads; intents with the other registered action reach
            // the receiver but fail this test.
            if (intent.getAction().equals(Constants.PROFILE_INTENT_ACTION) || intent.getAction().equals(Constants.ACTION_BARCODE_CALLBACK_DECODING_DATA)) {

                // Tries the known extras in order and keeps the first non-null one: the two string
                // extras, then the raw byte array decoded with the platform default charset and
                // trimmed, then "data", then "barcode"; with none the broadcast is ignored.
                String str = intent.getStringExtra(Constants.DATAWEDGE_SCAN_EXTRA_DATA_STRING);
                if (str == null) str = intent.getStringExtra(Constants.DATA_SCAN_UBX_STRING);
                if (str == null) {
                    byte[] byte_array = intent.getByteArrayExtra(Constants.EXTRA_BARCODE_DECODING_DATA);
                    if (byte_array != null) {
                        str = new String(byte_array).trim();
                    }
                }

                if (str == null) {
                    str = intent.getStringExtra("data");
                }

                if (str == null) {
                    str = intent.getStringExtra("barcode");
                }

                if (str == null) return;

                // Delivered on the main thread, so the handlers can touch views and open dialogs
                // directly.
                MainActivity.this.scannerBarcode(str);
            }
        }
    };
}
