/*
 * Signs a batch of client-supplied hex hashes with the keystore certificate. AbstractRoute.handle
 * has already refused a blank body and set the response type, so executar parses the body as a
 * JSON string array and signs each hash in turn. It returns a DadosAssinatura holding the
 * certificate chain plus one hash-to-signature pair per entry.
 */
package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.assinatura.AlgoritmoAssinatura;
import br.jus.csjt.assinadorjt.assinatura.Assinatura;
import br.jus.csjt.assinadorjt.assinatura.AssinaturaHash;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.DadosAssinatura;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

public class AssinaturaHashRoute extends AbstractRoute {

	private static final Logger log = LoggerFactory.getLogger(AssinaturaHashRoute.class);
	private final Assinatura assinatura = new AssinaturaHash();

	public AssinaturaHashRoute(MimeType contentTypeResponse) {
		super(contentTypeResponse);
	}

	@Override
	public Object executar(String conteudo, Response response) throws AssinadorException {
		
		log.info("Preparando assinatura de hash");
		
		// Malformed JSON becomes an AssinadorException inside converter, before any certificate is
		// obtained.
		String[] hashes = converter(conteudo, String[].class);
		
		log.info("Hashes recebido: {}", Arrays.toString(hashes));

		if ((hashes.length == 0) || hashes[0].trim().isEmpty()){
			throw new AssinadorException("Hash(es) para assinatura ausente(s)");
		} else {
			try (Certificado certificado = super.gerenciadorKeystore.obterCertificado()) {
				DadosAssinatura dadosAssinatura = new DadosAssinatura(certificado.getCadeiaCertificadoBase64());
				for (String hash : hashes) {
					// Each hex string is decoded to raw bytes before signing, so "0a1b" becomes
					// the two bytes 0x0A and 0x1B; a non-hex or odd-length string throws and ends
					// the whole batch.
					byte[] assinaturaBytes = this.assinatura.assinar(DatatypeConverter.parseHexBinary(hash), AlgoritmoAssinatura.RSA_ONLY, certificado);
					String assinaturaBase64 = Base64.encodeBase64String(assinaturaBytes);
					dadosAssinatura.adicionar(hash, assinaturaBase64);
				}
				return dadosAssinatura;
			} catch (Exception e) {
				throw new AssinadorException("Hash para assinatura inválido", e);
			}
		}
	}

}
