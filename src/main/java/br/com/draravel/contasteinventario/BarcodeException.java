/*
 * Checked exception carrying only a message; BarcodeNotFoundException extends it.
 */
package br.com.draravel.contasteinventario;

public class BarcodeException extends Exception {
    public BarcodeException(String message) {
        super(message);
    }
}
