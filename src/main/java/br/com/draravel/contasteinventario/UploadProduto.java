package br.com.draravel.contasteinventario;

import java.io.IOException;

/**
 * Sends the products registered on the device, a JSON array of Produto, to the API.
 */
public class UploadProduto {

    public boolean cadastraProdutos(String json, Integer empresa_id) {
        try {
            return ApiClient.sucesso("cadastraProdutos", ApiClient.empresa(empresa_id) + "&produtos=" + ApiClient.encode(json));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
