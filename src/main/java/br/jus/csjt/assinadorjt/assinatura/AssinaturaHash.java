/*
 * Signs a digest that the caller has already computed. assinar wraps the given hash with the
 * CABECALHO_ASN1_MD5 prefix and then signs those bytes with the certificate's private key. It uses
 * the card reader's provider when the certificate has one, and otherwise the first installed
 * provider that offers the algorithm. Checked security failures are rethrown as AssinadorException
 * with a short message.
 */
package br.jus.csjt.assinadorjt.assinatura;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssinaturaHash implements Assinatura {

	private static final Logger log = LoggerFactory.getLogger(AssinaturaHash.class);
	public static final byte[] CABECALHO_ASN1_SHA1 = new byte[]{0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
	public static final byte[] CABECALHO_ASN1_MD5 = new byte[] {0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10};

	
	@Override
	public byte[] assinar(byte[] hashDoConteudo, AlgoritmoAssinatura algoritmo, Certificado certificado) throws AssinadorException {
		
		log.trace("Entrou em assinar");
		log.trace("Hash: " + Hex.encodeHexString(hashDoConteudo));
		log.trace("Algoritmo: " + algoritmo.toString());
		log.trace("Certificado: " + certificado.getEmitidoPara());
		
		try {
			
			log.debug("Montar envelope ASN1");
			// The envelope is the 18-byte header followed by the hash, so a 16-byte hash yields 34
			// bytes; the length of the hash is not checked.
			byte[] asn1 = montarEnvelopeASN1(hashDoConteudo);
			
			log.debug("Selecionar provider");
			Provider provider = null;
			if (certificado.getLeitora() != null) {
				provider = certificado.getLeitora().getProvider();
			}
			
			log.trace("Provider: " + (provider != null ? provider.getName() : "provider não fornecido"));
			
			log.debug("Obter instãncia de assinatura");
			Signature assinatura;
			if (provider == null) {
				log.debug("Provider não fornecido, selecionar o que fornecer o altorigmo desejado");
				// Without a provider, the JCA picks the first registered provider that supports
				// the named algorithm, for example NONEWithRSA for RSA_ONLY.
				assinatura = Signature.getInstance(algoritmo.getNome());				
			} else {
				log.debug("Obter instância da assinatura para o provider fornecido");
				assinatura = Signature.getInstance(algoritmo.getNome(), provider);		
			}
			
			log.debug("Inicializar assinatura");
			assinatura.initSign(certificado.getChaveSecreta());
			
			log.debug("Atualizar conteúdo a ser assinado");
			assinatura.update(asn1);
			
			log.debug("Efetuar assinatura");
			return assinatura.sign();
		} catch (NoSuchAlgorithmException e) {
			throw new AssinadorException("Algoritmo não encontrado", e);
		} catch (InvalidKeyException e) {
			throw new AssinadorException("Chave secreta inválida", e);
		} catch (SignatureException e) {
			throw new AssinadorException("Falha ao assinar", e);
		} catch (ConfiguracaoLeitoraException ex) {
			// ConfiguracaoLeitoraException comes from the getProvider call above and is wrapped
			// like the other failures.
			throw new AssinadorException("Problema ao obter o provider", ex);
		}
	}

	/**
	 * Criar um envelope ASN1 (cabeçalho MD5) preenchido com o hash de um conteúdo
	 * 
	 * @param hash
	 * @return byte[] com o envelope
	 * @throws AssinadorException
	 */
	private byte[] montarEnvelopeASN1(byte[] hash) throws AssinadorException {
		// ByteArrayOutputStream does no real I/O; the IOException branch exists only because
		// write(byte[]) is inherited from OutputStream, which declares it.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {
			outputStream.write(CABECALHO_ASN1_MD5);
			outputStream.write(hash);
			return outputStream.toByteArray();
		} catch (IOException e) {
			throw new AssinadorException("Falha ao criar pacote ASN1: " + e.getMessage(), e);
		}
	}

	
}
