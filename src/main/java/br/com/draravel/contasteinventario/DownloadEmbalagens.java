package br.com.draravel.contasteinventario;

import org.json.JSONArray;

/**
 * Downloads a company's packages page by page; each record has id, barcode, prod_barcode,
 * produto_id and quantidade.
 */
public class DownloadEmbalagens {

    public Integer getTotal(Integer empresa_id) {
        return ApiClient.total("totalEmbalagens", empresa_id);
    }

    public JSONArray get(Integer empresa_id, Integer inicio, Integer quantidade) {
        return ApiClient.pagina("embalagens", empresa_id, inicio, quantidade);
    }
}
