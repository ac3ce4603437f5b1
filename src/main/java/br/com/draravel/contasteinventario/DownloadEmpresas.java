/*
 * Posts the empresas act with the token alone, then rebuilds the company list from the answer
 * array.
 */
package br.com.draravel.contasteinventario;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Downloads the signed-in user's companies into MainActivity.dbEmpresas. Without an answer the
 * list already held stays.
 */
public class DownloadEmpresas {

    public void getEmpresas() {
        try {
            JSONArray empresas = new JSONArray(ApiClient.post("empresas", "AppToken=" + MainActivity.AppToken));
            // The list is cleared only after a parsable array arrives; a record missing a field
            // stops the loop and keeps only the records before it.
            MainActivity.dbEmpresas.LimparDB();
            for (int i = 0; i < empresas.length(); i++) {
                JSONObject empresa = empresas.getJSONObject(i);
                MainActivity.dbEmpresas.InserirEmpresa(empresa.getString("empresa"), empresa.getInt("empresa_id"));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
