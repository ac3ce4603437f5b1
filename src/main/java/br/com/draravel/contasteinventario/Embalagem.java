package br.com.draravel.contasteinventario;

/**
 * A package barcode that stands for qtd units of the product with barcode prod_barcode.
 */
public class Embalagem {
    private int produto_id;
    private String barcode;
    private float qtd;
    private String prod_barcode;

    public Embalagem(int produto_id, String barcode, float qtd, String prod_barcode) {
        this.produto_id = produto_id;
        this.barcode = barcode;
        this.qtd = qtd;
        this.prod_barcode = prod_barcode;
    }

    public String getProd_barcode() {
        return prod_barcode;
    }
}
