/*
 * Pairs one certificate chain string with a map from each content string to its signature. Entries
 * go into a HashMap, so a repeated content key keeps only the last signature added. getAssinaturas
 * exposes the live map, not a copy.
 */
package br.jus.csjt.assinadorjt.pojo;

import java.util.HashMap;
import java.util.Map;

public class DadosAssinatura {
	
	private final String certchain;

	private final Map<String, String> assinaturas = new HashMap<>();
	
	public DadosAssinatura(String certchain) {
		this.certchain = certchain;
	}
	
	public DadosAssinatura(String certchain, String conteudo, String assinatura) {
		this(certchain);
		assinaturas.put(conteudo, assinatura);
	}
	
	public DadosAssinatura(String certchain, Map<String, String> assinaturas) {
		this(certchain);
		this.assinaturas.putAll(assinaturas);
	}
	
	public void adicionar(String conteudo, String assinatura) {
		assinaturas.put(conteudo, assinatura);
	}

	public String getCertchain() {
		return certchain;
	}

	public Map<String, String> getAssinaturas() {
		return assinaturas;
	}
}
