/*
 * Holds one count entry: a barcode's quantity within a section, with its date, lot, note, extra
 * field, hash and a sent flag. Only the quantity and date can change after construction. getName
 * turns the barcode into a display name by looking it up in MainActivity.dbProdutos.
 */
package br.com.draravel.contasteinventario;

public class Contagem {
    private String loteextra;
    private String barcode;
    private Float qtd;
    private Integer secao_id;
    private Integer id;
    private String date;
    private String obs;
    private String campoExtra;
    private String hash;

    /**
     * The field is boxed, but the constructor takes a primitive boolean, so the unboxing in
     * getEnviado always has a value.
     */
    private Boolean enviado;


        public Contagem(Integer id, String barcode, Float qtd, Integer secao_id, String date, String loteextra, String obs, String campoExtra, String hash, boolean enviado) {
            this.id=id;
            this.barcode=barcode;
            this.secao_id=secao_id;
            this.qtd=qtd;
            this.date=date;
            this.loteextra=loteextra;
            this.obs = obs;
            this.campoExtra = campoExtra;
            this.hash = hash;
            this.enviado = enviado;
        }

    public Integer getId() {
        return id;
    }

    public Float getQtd() {
        return qtd;
    }

    public void setQtd(Float qtd){
        this.qtd=qtd;
    }

    /**
     * Falls back to the raw barcode when no product is registered. When a product exists, the
     * lookup runs twice: once for the test and once to read the name.
     */
    public String getName(){
        if(MainActivity.dbProdutos.ConsultarProduto(barcode)==null){
            return barcode;
        }else{
            return MainActivity.dbProdutos.ConsultarProduto(barcode).getProduto();
        }
    }

    public String getBarcode() {
        return barcode;
    }

    public Integer getSecao() {
        return secao_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date){
        this.date = date;
    }

    public String getLoteextra() {
        return loteextra;
    }

    public String getObs() {
        return obs;
    }

    public String getCampoExtra() {
        return campoExtra;
    }

    public String getHash() {
        return hash;
    }

    public boolean getEnviado(){
        return enviado;
    }

}
