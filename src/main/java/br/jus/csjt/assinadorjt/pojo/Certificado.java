/*
 * Holds one signing certificate as loaded from a reader: the X.509 certificate, its private key,
 * its chain, and display strings that the constructor derives once. The chain is copied on the way
 * in and on the way out. It is also stored as a Base64 PkiPath encoding, ready to send. Closing
 * the object, directly or through try-with-resources, logs out the reader attached with
 * setLeitora; with no reader attached, close does nothing.
 */
package br.jus.csjt.assinadorjt.pojo;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

public class Certificado implements AutoCloseable {

	private static final String X509_CERTIFICATE_TYPE = "X.509";
	private static final String CERTIFICATION_CHAIN_ENCODING = "PkiPath";
	private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
	
    private final String cadeiaCertificadoBase64;
    private final PrivateKey chaveSecreta;
    private final X509Certificate x509Certificate;
    private final Certificate[] cadeiaCertificados;
    private final String emitidoPara;
    private final String  validoDe;
    private final String  validoAte;
    private final String  emitidoPor;
    /**
     * Attached after construction through setLeitora; while it is null, logout and close have no
     * effect.
     */
    private InformacaoLeitora leitora = null;
    

    public Certificado(String emitidoPara, X509Certificate certificado, PrivateKey chavePrivada, Certificate[] cadeiaCertificados) throws AssinadorException {
        this.x509Certificate = certificado;
        this.chaveSecreta = chavePrivada;
        // Copies the array so later changes to the caller's array do not alter the stored chain; a
        // null array fails here with NullPointerException.
        this.cadeiaCertificados = Arrays.copyOf(cadeiaCertificados, cadeiaCertificados.length);
        this.cadeiaCertificadoBase64 = encodeX509CertChainToBase64(cadeiaCertificados);
        this.emitidoPara = emitidoPara;
        // The issuer keeps only its first DN component with "CN=" removed, e.g. "CN=Root CA,
        // O=Org, C=BR" gives "Root CA".
        this.emitidoPor = obtemCN(x509Certificate.getIssuerDN());
        // Each instance builds its own SimpleDateFormat, so no formatter is shared between
        // threads; the dates are rendered in the JVM's default time zone.
        DateFormat f = new SimpleDateFormat(DATE_FORMAT);
        this.validoDe = f.format(x509Certificate.getNotBefore());
        this.validoAte = f.format(x509Certificate.getNotAfter());
    }

    
    /**
     * Takes the text before the first comma of the DN, trims it and strips "CN=". If the first
     * component is not CN, e.g. "O=Org, CN=X", that component comes back as "O=Org".
     */
    private String obtemCN(Principal principal) {
    	return principal.getName().split("\\,")[0].trim().replace("CN=", "");
    }
    
    public String getCommonName() {
    	return obtemCN(this.x509Certificate.getSubjectDN());
    }
    
    /**
     * Builds a CertPath from the certificates in the given order, encodes it as PkiPath and then
     * as Base64; a CertificateException becomes an AssinadorException that keeps the cause.
     */
    private String encodeX509CertChainToBase64(Certificate[] cadeiaDeCertificado) throws AssinadorException {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
            CertPath certPath = certFactory.generateCertPath(Arrays.asList(cadeiaDeCertificado));
            byte[] certPathEncoded = certPath.getEncoded(CERTIFICATION_CHAIN_ENCODING);
            return Base64.encodeBase64String(certPathEncoded);
        } catch (CertificateException e){
            throw new AssinadorException("Erro ao converter certchain para Base64", e);
        }        
    }

    /**
     * Returns a copy, so callers cannot replace entries in the stored chain.
     */
    public Certificate[] getCadeiaCertificados() {
        return Arrays.copyOf(cadeiaCertificados, cadeiaCertificados.length);
    }
	
	/**
	 * Delegates to the attached reader, which releases its provider.
	 */
	public void logout() throws ConfiguracaoLeitoraException {
		if (leitora != null){
			leitora.logout();	
		}		
	}

	@Override
	public void close() throws ConfiguracaoLeitoraException {
		logout();
	}

	public String getCadeiaCertificadoBase64() {
		return cadeiaCertificadoBase64;
	}

	public PrivateKey getChaveSecreta() {
		return chaveSecreta;
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public String getEmitidoPara() {
		return emitidoPara;
	}

	public String getValidoDe() {
		return validoDe;
	}

	public String getValidoAte() {
		return validoAte;
	}

	public String getEmitidoPor() {
		return emitidoPor;
	}

	public InformacaoLeitora getLeitora() {
		return leitora;
	}

	public void setLeitora(InformacaoLeitora leitora) {
		this.leitora = leitora;
	}
}
