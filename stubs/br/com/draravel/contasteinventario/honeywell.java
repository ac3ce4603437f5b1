package br.com.draravel.contasteinventario;

/**
 * Stand-in for the wrapper around a Honeywell scanner SDK, which no package registry serves.
 * It does nothing; scans reach MainActivity through broadcasts.
 */
public class honeywell {

    public void resume() {
    }

    public void pause() {
    }
}
