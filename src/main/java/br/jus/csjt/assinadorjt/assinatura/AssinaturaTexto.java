/*
 * Signs raw content directly: the bytes are passed to a Signature for the chosen algorithm, which
 * hashes them itself except under RSA_ONLY. The provider comes from the certificate's card reader
 * when there is one, and otherwise the JCA chooses it. Checked failures become AssinadorException.
 */
package br.jus.csjt.assinadorjt.assinatura;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssinaturaTexto implements Assinatura {
	
	private static final Logger log = LoggerFactory.getLogger(AssinaturaTexto.class);

	@Override
	public byte[] assinar(byte[] conteudo, AlgoritmoAssinatura algoritmo, Certificado certificado) throws AssinadorException {
		try {
					
			log.debug("Selecionar provider");
			Provider provider = null;
			if (certificado.getLeitora() != null) {
				provider = certificado.getLeitora().getProvider();
			}
			
			log.trace("Provider: " + (provider != null ? provider.getName() : "provider não fornecido"));
			
			Signature assinatura;
			
			log.debug("Obter instãncia de assinatura");
			if (provider == null) {
				log.debug("Provider não fornecido, selecionar o que fornecer o altorigmo desejado");
				assinatura = Signature.getInstance(algoritmo.getNome());			
			} else {
				log.debug("Obter instância da assinatura para o provider fornecido");
				assinatura = Signature.getInstance(algoritmo.getNome(), provider);		
			}	
			log.debug("Iniciar assinatura");
			assinatura.initSign(certificado.getChaveSecreta());
			log.debug("Atualizar conteúdo");
			assinatura.update(conteudo);
			log.debug("Retornar assinatura");
			return assinatura.sign();
		} catch (NoSuchAlgorithmException e) {
			throw new AssinadorException("Algoritmo não encontrado", e);
		} catch (InvalidKeyException e) {
			// An InvalidKeyException from initSign is reported to the caller as a missing token.
			throw new AssinadorException("Token não encontrado", e);
		} catch (SignatureException e) {
			// The signature failure's own localized message is passed through unchanged.
			throw new AssinadorException(e.getLocalizedMessage(), e);
		} catch (ConfiguracaoLeitoraException ex) {
			throw new AssinadorException("Problema ao obter o provider", ex);
		}
	}
	
}
