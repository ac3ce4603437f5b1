package br.com.draravel.contasteinventario;

/**
 * A product: its barcode and its name. Sent to the API as JSON with these two fields.
 */
public class Produto {
    private String barcode;
    private String produto;

    public Produto(String barcode, String produto) {
        this.barcode = barcode;
        this.produto = produto;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getProduto() {
        return produto;
    }

    @Override
    public String toString() {
        return produto;
    }
}
