package br.com.draravel.contasteinventario;

/**
 * A barcode that no product, internal code or package matches; codbarras is the code looked up,
 * after the company's split and zero rules.
 */
public class BarcodeNotFoundException extends BarcodeException {
    public String codbarras;

    public BarcodeNotFoundException(String message, String codbarras) {
        super(message);
        this.codbarras = codbarras;
    }
}
