/*
 * Builds an attached PKCS#7 signed-data structure (P7S) around the given content using the JDK
 * internal sun.security classes. assinar hashes the content with SHA1, puts that digest, the
 * content type and the current time into authenticated attributes, and signs their DER encoding
 * with the certificate's key. It then builds a SignerInfo identified by the issuer and serial
 * number of one certificate from the chain. Finally it wraps the full content, that certificate
 * and the signer into a PKCS7 object and returns its encoding.
 */
package br.jus.csjt.assinadorjt.assinatura;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

@SuppressWarnings("restriction")
public class AssinaturaP7S implements Assinatura {

	private static final String ALGORITMO_DIGEST = "SHA1";
	
	@Override
	public byte[] assinar(byte[] conteudo, AlgoritmoAssinatura algoritmo, Certificado certificado) throws AssinadorException {
		try {
			
			MessageDigest md = MessageDigest.getInstance(ALGORITMO_DIGEST);
			md.update(conteudo);
			byte[] conteudoAssinadoBytes = md.digest();
			
			// The signing time is the current Date, so two calls with the same input produce
			// different output.
			PKCS9Attributes atributosAutenticacao = new PKCS9Attributes(new PKCS9Attribute[] {
					new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
					new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date()),
					new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, conteudoAssinadoBytes) 
			});
			
			Provider provider = null;
			if (certificado.getLeitora() != null) {
				provider = certificado.getLeitora().getProvider();
			}
			
			Signature assinatura;
			if (provider == null) {				
				assinatura = Signature.getInstance(algoritmo.getNome());			
			} else {	
				assinatura = Signature.getInstance(algoritmo.getNome(), provider);		
			}
			assinatura.initSign(certificado.getChaveSecreta());
			// The signature covers the DER-encoded attributes, not the content itself; the content
			// is bound to it through the MESSAGE_DIGEST attribute.
			assinatura.update(atributosAutenticacao.getDerEncoding());
			byte[] signedAttributes = assinatura.sign();
			
			Certificate[] certificados = certificado.getCadeiaCertificados();
			X509Certificate x509 = null;
			// The first chain element is used when it is an X509Certificate, otherwise the last
			// one; an empty chain or a non-X509 last element raises a runtime exception that the
			// final catch wraps.
			if (certificados[0] instanceof X509Certificate) {
				x509 = (X509Certificate) certificados[0];
			} else {
				x509 = (X509Certificate) certificados[certificados.length - 1];
			}
		
			AlgorithmId algoritmoSHA1 = AlgorithmId.get(ALGORITMO_DIGEST);
			SignerInfo signerInfo = new SignerInfo(new X500Name(x509.getIssuerDN().getName()), x509.getSerialNumber(), algoritmoSHA1, 
			atributosAutenticacao, new AlgorithmId(AlgorithmId.RSAEncryption_oid), signedAttributes, null);
			
			// The content is embedded as an octet string, so the result carries the signed data
			// together with the signature.
			PKCS7 p7 = new PKCS7(new AlgorithmId[] { algoritmoSHA1 }, new ContentInfo(ContentInfo.DATA_OID, new DerValue(DerValue.tag_OctetString, conteudo)),
			new X509Certificate[] { x509 }, new SignerInfo[] { signerInfo });
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			p7.encodeSignedData(outputStream);
			outputStream.close();
			
			return outputStream.toByteArray();
		} catch (SecurityException se) {
			// SecurityException is a runtime exception, so it is caught here with its own message
			// before the general Exception branch below can absorb it.
			throw new AssinadorException("Falha de violação de segurança: " + se.getMessage(), se);
		} catch (NoSuchAlgorithmException e) {
			throw new AssinadorException("Algoritmo não encontrado", e);
		} catch (InvalidKeyException e) {
			throw new AssinadorException("Chave secreta inválida", e);
		} catch (SignatureException e) {
			throw new AssinadorException("Falha ao assinar", e);
		} catch (Exception e) {
			throw new AssinadorException("Falha ao gerar conteúdo P7S: " + e.getMessage(), e);
		}
	}
	
	
}
