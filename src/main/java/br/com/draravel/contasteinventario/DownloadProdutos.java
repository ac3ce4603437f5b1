package br.com.draravel.contasteinventario;

import org.json.JSONArray;

/**
 * Downloads a company's products page by page; each record has barcode, produto and cod_interno.
 */
public class DownloadProdutos {

    public Integer getTotalProdutos(Integer empresa_id) {
        return ApiClient.total("totalProdutos", empresa_id);
    }

    public JSONArray getProdutos(Integer empresa_id, Integer inicio, Integer quantidade) {
        return ApiClient.pagina("produtos", empresa_id, inicio, quantidade);
    }
}
