/*
 * Signs a JSON array of texts rather than ready-made hashes. Each text is encoded as UTF-8 and
 * reduced to an MD5 digest, and that digest is signed with RSA_ONLY through AssinaturaHash, the
 * same signer the hash route uses. The result pairs each original text with its Base64 signature,
 * alongside the certificate chain.
 */
package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.assinatura.AlgoritmoAssinatura;
import br.jus.csjt.assinadorjt.assinatura.Assinatura;
import br.jus.csjt.assinadorjt.assinatura.AssinaturaHash;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.DadosAssinatura;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

public class AssinaturaTextoRoute extends AbstractRoute {

	private static final Logger log = LoggerFactory.getLogger(AssinaturaTextoRoute.class);
	private final Assinatura assinatura = new AssinaturaHash();

	public AssinaturaTextoRoute(MimeType contentTypeResponse) {
		super(contentTypeResponse);
	}

	@Override
	public Object executar(String conteudo, Response response) throws AssinadorException {
		
		log.info("Preparando assinatura de texto");
		
		String[] textos = converter(conteudo, String[].class);
		
		log.info("Textos recebidos: {}", Arrays.toString(textos));

		if ((textos.length == 0) || textos[0].trim().isEmpty()) {
			throw new AssinadorException("Texto(s) para assinatura ausente(s)");
		} else {
			log.debug("Obter certificado");
			try (Certificado certificado = super.gerenciadorKeystore.obterCertificado()) {
				log.debug("Criar objeto para armazenar assinatura");
				DadosAssinatura dadosAssinatura = new DadosAssinatura(certificado.getCadeiaCertificadoBase64());
				log.debug("Obter instância de digest MD5");
				// One digest instance is reused for every text, which is why it is reset at the
				// top of each pass; leftover state would mix the previous text into the next hash.
				MessageDigest md5Digest = MessageDigest.getInstance("MD5");
				for (String texto : textos) {
					log.debug("Inicializar o digest");
					md5Digest.reset();
					log.debug("Enviar o texto para ser calculado");
					// Fixing UTF-8 keeps the digest independent of the machine's default charset,
					// so a text such as "ação" hashes the same on any host.
					md5Digest.update(texto.getBytes(StandardCharsets.UTF_8));
					log.debug("Obter o resultado do digest");
					// The MD5 result is always 16 bytes, so the trace line below prints 32 hex
					// characters.
					byte[] md5Hash = md5Digest.digest();
					log.trace("Hash: " + Hex.encodeHexString(md5Hash));
					log.debug("Efetuar a assinatura");
					byte[] assinaturaBytes = this.assinatura.assinar(md5Hash, AlgoritmoAssinatura.RSA_ONLY, certificado);
					log.trace("Tamanho da assinatura: " + assinaturaBytes.length);
					log.debug("Converter assinatura em string base64");
					String assinaturaBase64 = Base64.encodeBase64String(assinaturaBytes);
					log.debug("Adicionar a assinatura ao resultado");
					dadosAssinatura.adicionar(texto, assinaturaBase64);
				}
				log.debug("Retornar o resultado");
				log.trace("Tamanho do resultado: " + dadosAssinatura.getAssinaturas().size());
				return dadosAssinatura;
			} catch (Exception e) {
				// Failures from digest lookup, certificate access or signing all surface under
				// this same message, and no partial result is returned.
				throw new AssinadorException("Hash para assinatura inválido", e);
			}
		}
	}

}
