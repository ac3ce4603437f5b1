package br.com.draravel.contasteinventario;

import java.io.IOException;

/**
 * Sends one section's counts, a JSON array of Contagem, to the API.
 */
public class UploadContagem {

    public boolean enviaContagemData(String json, Integer empresa_id, Integer secao_id_server, String nome_secao) {
        try {
            return ApiClient.sucesso("enviaContagem", ApiClient.empresa(empresa_id) + "&secao_id=" + secao_id_server
                    + "&secao=" + ApiClient.encode(nome_secao) + "&contagem=" + ApiClient.encode(json));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
