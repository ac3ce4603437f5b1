/*
 * Checked exception that carries only the message given by its thrower.
 */
package br.com.draravel.contasteinventario;

public class ExtraException extends Exception {
    public ExtraException(String message) {
        super(message);
    }
}
