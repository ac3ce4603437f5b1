package br.com.draravel.contasteinventario;

/**
 * Receives the text of a scanned barcode.
 */
public interface ListenerBarcode {
    void ReceiveBarcode(String barcode);
}
