/*
 * Checked exception whose sole content is the message passed in.
 */
package br.com.draravel.contasteinventario;

public class QtdException extends Exception {
    public QtdException(String message) {
        super(message);
    }
}
