/*
 * Produces a P7S signature for a document sent as the raw request body in Base64, not as JSON. The
 * body is decoded and signed with SHA1_RSA using the keystore certificate, and the signature bytes
 * are returned re-encoded as a Base64 string.
 */
package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.assinatura.AlgoritmoAssinatura;
import br.jus.csjt.assinadorjt.assinatura.Assinatura;
import br.jus.csjt.assinadorjt.assinatura.AssinaturaP7S;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

public class AssinaturaP7sRoute extends AbstractRoute {

	private static final Logger log = LoggerFactory.getLogger(AssinaturaP7sRoute.class);
	private final Assinatura assinatura = new AssinaturaP7S();

	public AssinaturaP7sRoute(MimeType contentTypeResponse) {
		super(contentTypeResponse);
	}

	@Override
	public Object executar(String pdfBase64, Response response) throws AssinadorException {

		log.info("Preparando assinatura de PDF Base64");

		// AbstractRoute already halts with 400 on a blank body for this route, so this branch only
		// matters when executar is called directly.
		if ((pdfBase64 == null) || (pdfBase64.trim().length() == 0)) {
			throw new AssinadorException("PDF para assinatura ausente");
		} else {
			try (Certificado certificado = this.gerenciadorKeystore.obterCertificado()) {
				byte[] docBytes = Base64.decodeBase64(pdfBase64);
				byte[] assinaturaBytes = this.assinatura.assinar(docBytes, AlgoritmoAssinatura.SHA1_RSA, certificado);
				return Base64.encodeBase64String(assinaturaBytes);
			} catch (Exception e) {
				throw new AssinadorException("Hash para assinatura inválido", e);
			}
		}
	}
}
