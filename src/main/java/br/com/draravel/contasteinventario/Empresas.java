package br.com.draravel.contasteinventario;

/**
 * A company of the signed-in user; the spinner shows its name.
 */
public class Empresas {
    private String empresa;
    private Integer empresa_id;

    public Empresas(String empresa, int empresa_id) {
        this.empresa = empresa;
        this.empresa_id = empresa_id;
    }

    public String getName() {
        return empresa;
    }

    public Integer getId() {
        return empresa_id;
    }

    @Override
    public String toString() {
        return empresa;
    }
}
