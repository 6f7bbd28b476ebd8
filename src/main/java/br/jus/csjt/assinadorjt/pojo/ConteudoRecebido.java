/*
 * Mutable holder for an array of content strings plus an algorithm name, filled and read through
 * plain accessors with no checks or copying.
 */
package br.jus.csjt.assinadorjt.pojo;

public class ConteudoRecebido {

	private String[] conteudo;
	private String algoritmo;
	public String[] getConteudo() {
		return conteudo;
	}
	public String getAlgoritmo() {
		return algoritmo;
	}
	public void setConteudo(String[] conteudo) {
		this.conteudo = conteudo;
	}
	public void setAlgoritmo(String algoritmo) {
		this.algoritmo = algoritmo;
	}

}
