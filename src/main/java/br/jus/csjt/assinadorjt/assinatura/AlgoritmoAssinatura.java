package br.jus.csjt.assinadorjt.assinatura;

/**
 * Enum que mantém os algoritmos de assinatura suportados
 */
public enum AlgoritmoAssinatura {

	SHA1_RSA("SHA1WithRSA"),
	MD5_RSA("MD5WithRSA"),
	RSA_ONLY("NONEWithRSA");
	
	private String nome;
	
	private AlgoritmoAssinatura(String nome) {
		this.nome = nome;
	}
	
	public String getNome() { return nome; }

}
