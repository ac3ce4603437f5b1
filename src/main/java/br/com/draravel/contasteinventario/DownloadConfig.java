/*
 * Posts the configuracoes act with the token and company fields and reads the answer as a JSON
 * object. It hands 22 fields of that object, in one call, to updateConfiguracoes.
 */
package br.com.draravel.contasteinventario;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Downloads a company's counting rules into MainActivity.dbConfiguracoes. Without an answer the
 * rules already held stay.
 */
public class DownloadConfig {

    public void getConfig(Integer empresa_id) {
        try {
            JSONObject c = new JSONObject(ApiClient.post("configuracoes", ApiClient.empresa(empresa_id)));
            // Every field is read as the arguments are built, so a missing or non-numeric field
            // throws JSONException before updateConfiguracoes is called.
            // CodigoParticionadoSeparador is the only text field. The order must match that
            // method's parameters.
            MainActivity.dbConfiguracoes.updateConfiguracoes(c.getInt("ValidarProdutos"), c.getInt("ValidarCodigoUnico"),
                    c.getInt("RemoverZerosEsquerda"), c.getInt("CompletarZerosEsquerda"), c.getInt("CompletarZerosEsquerdaTam"),
                    c.getInt("ValidarTamanhoCod"), c.getInt("ValidarTamanhoCodMin"), c.getInt("ValidarTamanhoCodMax"),
                    c.getInt("CodigoParticionado"), c.getString("CodigoParticionadoSeparador"), c.getInt("CodigoParticionadoColuna"),
                    c.getInt("EntradaManual"), c.getInt("ManutencaoContagem"), c.getInt("HabilitarLote"), c.getInt("CampoExtra"),
                    c.getInt("LoteNumerico"), c.getInt("NaoCadastraProd"), c.getInt("ObsColeta"), c.getInt("ModoPatrimonio"),
                    c.getInt("LeituraContinua"), c.getInt("TecladoNumerico"), c.getInt("LaserQtd"));
        } catch (IOException | JSONException e) {
            // A failed request or bad answer is only logged; the caller gets no signal.
            e.printStackTrace();
        }
    }
}
