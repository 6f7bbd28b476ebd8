/*
 * Lists the two content types used, each holding its media-type string returned by getNome.
 */
package br.jus.csjt.assinadorjt.componente;

public enum MimeType {

    JSON("application/json"), TEXTO("text/plain");

    private String nome;

    private MimeType(final String nome) {
        this.nome = nome;
    }

    public String getNome() {
        return nome;
    }
}
