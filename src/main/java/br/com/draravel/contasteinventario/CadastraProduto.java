/*
 * Lets the user register a scanned barcode that has no product yet and record its first count in
 * one step. onCreate reads the barcode and sessaoId extras, then shows the lot, extra-info and
 * note fields only when the static MainActivity settings enable them. On the include button,
 * validarColeta runs first, so nothing is written unless every check passes. Then the product and
 * the count are inserted through MainActivity.dbProdutos and dbContagem, the lot, extra and
 * quantity are copied back into MainActivity, and the barcode is returned as the activity result.
 * Any exception on that path is shown in a dialog and the form stays open.
 */
package br.com.draravel.contasteinventario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CadastraProduto extends AppCompatActivity {
    TextView txtCodProduto = null;
    EditText txtLoteNaoCad = null;
    EditText edCampoExtra = null;
    EditText txtObs = null;
    EditText txtNProdCad = null;
    EditText txtNumbQtdInc = null;
    Button btnIncluirProduto = null;
    Button btCancelarCadastro = null;

    /**
     * These stay 0 and empty when the activity is started without extras.
     */
    int sessaoId = 0;
    String barcode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastrado_produto);
        txtCodProduto = findViewById(R.id.txtCodProduto);
        txtLoteNaoCad = findViewById(R.id.txtLoteNaoCad);
        edCampoExtra = findViewById(R.id.edCampoExtra);
        txtObs = findViewById(R.id.txtObs);
        btnIncluirProduto = findViewById(R.id.btnIncluirProduto);

        btCancelarCadastro = findViewById(R.id.btCancelarCadastro);

        txtNProdCad = findViewById(R.id.txtNProdCad);
        txtNumbQtdInc = findViewById(R.id.txtNumbQtdInc);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            barcode = extras.getString("barcode");
            sessaoId = extras.getInt("sessaoId");
        }

        txtCodProduto.setText(barcode);

        // The lot field appears only when lots are enabled. LoteNumerico switches it to a
        // keypad-style raw input type; otherwise letters are capitalized as typed.
        if (MainActivity.HabilitarLote) {
            txtLoteNaoCad.setVisibility(View.VISIBLE);
            if(MainActivity.LoteNumerico){
                txtLoteNaoCad.setRawInputType(Configuration.KEYBOARD_12KEY);
            } else {
              txtLoteNaoCad.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            }
        }

        // Only visibility changes here. validarColeta makes the extra field mandatory under the
        // same CampoExtra > 0 test, while the note field is never required.
        if(MainActivity.CampoExtra>0) edCampoExtra.setVisibility(View.VISIBLE);
        if(MainActivity.ObsColeta) txtObs.setVisibility(View.VISIBLE);

        btnIncluirProduto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Throws before any insert, and its message is exactly what the catch block
                    // shows to the user.
                    validarColeta();

                    MainActivity.dbProdutos.InserirProduto(txtNProdCad.getText()
                            .toString(), barcode);

                    MainActivity.dbContagem.InserirContagem(barcode, Float.parseFloat(txtNumbQtdInc.getText()
                            .toString()), sessaoId, txtLoteNaoCad.getText().toString(), txtObs.getText().toString(), edCampoExtra.getText().toString());
                    // These are stored only after both inserts succeed. The quantity is parsed
                    // again from the same text, so it equals the value just saved.
                    MainActivity.loteAtual = txtLoteNaoCad.getText().toString();
                    MainActivity.extraAtual = edCampoExtra.getText().toString();
                    MainActivity.qtdAtual = Float.parseFloat(txtNumbQtdInc.getText().toString());
                    Intent returnIntent = new Intent();
                    // The caller reads the barcode back under the BARCODE key.
                    returnIntent.putExtra("BARCODE", barcode);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }catch (Exception e){
                    // The OK button only dismisses the dialog, so the typed values remain and the
                    // user can correct them and retry.
                    AlertDialog.Builder builder = new AlertDialog.Builder(CadastraProduto.this)
                            .setTitle("Erro cadastro")
                            .setMessage(e.getMessage())
                            .setCancelable(true)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            }
        });

        btCancelarCadastro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without setResult, so the caller receives the default RESULT_CANCELED.
                finish();
            }
        });
    }

    /**
     * Checks run in order and the first failure wins. The quantity text must be non-empty and
     * parse to a non-zero float: "0" or "0.0" fails and "-2" passes. Non-numeric text fails inside
     * parseFloat with a NumberFormatException rather than QtdException. The product name must be
     * non-empty. Lot and extra are required only when their settings are on. Whitespace-only text
     * counts as filled.
     */
    private void validarColeta() throws Exception {
        if(txtNumbQtdInc.getText().toString().isEmpty() || Float.parseFloat(txtNumbQtdInc.getText()
                .toString())==0){
            throw new QtdException("Quantidade inválida");
        }

        if(txtNProdCad.getText().toString().isEmpty())
            throw new BarcodeException("Nome do produto inválidao");

        if(MainActivity.HabilitarLote && txtLoteNaoCad.getText()
                .toString().isEmpty()) throw  new LoteException("O campo de lote é obrigatório!");

        if(MainActivity.CampoExtra>0 && edCampoExtra.getText()
                .toString().isEmpty()) throw  new ExtraException("O campo de informações extra é obrigatório!");
    }
}
