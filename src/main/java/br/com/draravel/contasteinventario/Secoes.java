package br.com.draravel.contasteinventario;

/**
 * A section of a company: local id, server id, name, counted total and whether all its counts
 * were sent.
 */
public class Secoes {
    private Integer id;
    private Integer id_web;
    private String name;
    private float qtd;
    private boolean enviado;

    public Secoes(Integer id, Integer id_web, String name, float qtd, boolean enviado) {
        this.id = id;
        this.id_web = id_web;
        this.name = name;
        this.qtd = qtd;
        this.enviado = enviado;
    }

    public Integer getId() {
        return id;
    }

    public Integer getId_web() {
        return id_web;
    }

    public String getName() {
        return name;
    }

    public float getQtd() {
        return qtd;
    }

    public boolean getEnviado() {
        return enviado;
    }
}
