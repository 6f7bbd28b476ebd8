package br.jus.csjt.assinadorjt.assinatura;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

/**
 * Interface que todas as classes de tipos de assinatura devem obedecer
 */
public interface Assinatura {

	/**
	 * Assinar um conteúdo com um certificado e algoritmo de assinatura
	 * 
	 * @param conteudo
	 * @param algoritmo
	 * @param certificado
	 * @return byte[] com o conteúdo assinado
	 * @throws AssinadorException
	 */
	public byte[] assinar(byte[] conteudo, AlgoritmoAssinatura algoritmo, Certificado certificado) throws AssinadorException;
	
}
