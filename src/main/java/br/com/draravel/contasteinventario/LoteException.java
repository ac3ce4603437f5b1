/*
 * Checked exception holding just a message, with no extra fields.
 */
package br.com.draravel.contasteinventario;

public class LoteException extends Exception {
    public LoteException(String message) {
        super(message);
    }
}
