package br.com.draravel.contasteinventario;

/**
 * The field of the current screen that the next scan goes to.
 */
public enum StatusLaser {
    codigobarras, lote, extra, quantidade, nenhum, selectColeta, selectSecao, secao, outros
}
