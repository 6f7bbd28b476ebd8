/*
 * Drives the running signer over HTTPS with the keytool-made PKCS#12 file configured as the A1
 * certificate, and checks each route's output cryptographically against the certificate read
 * straight from that file. Most tests start the request asynchronously, because the route waits
 * while the PIN window is open, then answer the window through AssinadorEmTeste and only then wait
 * for the response. The static helpers verificarAssinaturas, hexMd5, assinarComPin and
 * verificarP7s take the expected certificate as a parameter, which lets TokenA3Test reuse them.
 * Every test rewrites the user configuration through usarA1, because AssinadorEmTeste.iniciar
 * starts the program only once per JVM and all tests share that instance.
 */
package br.jus.csjt.assinadorjt;

import static br.jus.csjt.assinadorjt.AssinadorEmTeste.aguardarJanela;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.clicarCancelar;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.clicarOk;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.digitarPin;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.post;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.requisitar;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.usarA1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.csjt.assinadorjt.assinatura.AlgoritmoAssinatura;
import br.jus.csjt.assinadorjt.assinatura.AssinaturaTexto;
import br.jus.csjt.assinadorjt.componente.GerenciadorKeystore;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;

class AssinaturaA1Test {

	/**
	 * keytool used this value for both the store and the key, so it unlocks the file here and is
	 * also the PIN the program's dialog accepts.
	 */
	private static final String PIN = AssinadorEmTeste.PIN_A1;

	private static X509Certificate certificado;

	@BeforeAll
	static void iniciar() throws Exception {
		AssinadorEmTeste.iniciar();
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		// certificadoA1 runs keytool only when the file is missing, so this call also guarantees
		// the file exists before any test points the configuration at it.
		try (InputStream entrada = Files.newInputStream(AssinadorEmTeste.certificadoA1())) {
			keystore.load(entrada, PIN.toCharArray());
		}
		// "usuario" is the -alias passed to keytool.
		certificado = (X509Certificate) keystore.getCertificate("usuario");
	}

	/**
	 * The algorithm is a JCA Signature name such as "MD5withRSA", and the signature arrives
	 * Base64-encoded exactly as the routes return it.
	 */
	static void verificar(X509Certificate cert, String algoritmo, byte[] conteudo, String assinaturaBase64) throws Exception {
		Signature verificador = Signature.getInstance(algoritmo);
		verificador.initVerify(cert.getPublicKey());
		verificador.update(conteudo);
		assertTrue(verificador.verify(Base64.getDecoder().decode(assinaturaBase64)), "assinatura não confere");
	}

	/** Confere a cadeia e cada assinatura (MD5withRSA sobre o conteúdo) da resposta das rotas de texto e hash. */
	static void verificarAssinaturas(X509Certificate cert, HttpResponse<String> resposta, String... textos) throws Exception {
		// The body is the failure message, so the exception handler's error text shows up whenever
		// the status is not 200.
		assertEquals(200, resposta.statusCode(), resposta.body());
		JsonObject json = new Gson().fromJson(resposta.body(), JsonObject.class);
		// certchain is a Base64 PkiPath encoding, and the first certificate of the resulting path
		// must be the signer's.
		List<?> cadeia = CertificateFactory.getInstance("X.509").generateCertPath(
				new ByteArrayInputStream(Base64.getDecoder().decode(json.get("certchain").getAsString())), "PkiPath").getCertificates();
		assertEquals(cert, cadeia.get(0));
		JsonObject assinaturas = json.getAsJsonObject("assinaturas");
		// Checking the count rules out extra entries, so each input maps to exactly one signature.
		assertEquals(textos.length, assinaturas.size());
		for (String texto : textos) {
			// The text route keys entries by the text itself and the hash route by the hex MD5 it
			// received, hence the fallback; either way the check runs MD5withRSA over the original
			// text, so a signed hash must equal a signature of the text.
			String chave = assinaturas.has(texto) ? texto : hexMd5(texto);
			verificar(cert, "MD5withRSA", texto.getBytes(StandardCharsets.UTF_8), assinaturas.get(chave).getAsString());
		}
	}

	/**
	 * Lowercase hex of the MD5 of the UTF-8 bytes; %02x keeps leading zeros (byte 0x0a gives
	 * "0a"), so the result always has 32 characters.
	 */
	static String hexMd5(String texto) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static HttpResponse<String> assinarComPin(String rota, String corpo, String pin) throws Exception {
		// The request must be sent before digitarPin, which blocks until the PIN window appears
		// and closes; the 30 s limit stops a stuck route from hanging the test.
		CompletableFuture<HttpResponse<String>> resposta = requisitar(rota, corpo);
		digitarPin(pin);
		return resposta.get(30, TimeUnit.SECONDS);
	}

	/** Confere o PKCS#7 da rota /assinarP7s: documento anexado, SHA-1, atributos assinados e certificado. */
	static void verificarP7s(X509Certificate cert, byte[] documento, HttpResponse<String> resposta) throws Exception {
		assertEquals(200, resposta.statusCode(), resposta.body());
		// The body is the Base64 of the DER PKCS#7, parsed with the JDK's internal PKCS#7 classes.
		PKCS7 p7 = new PKCS7(Base64.getDecoder().decode(resposta.body()));
		// The document must be attached, not detached, so the content bytes must match the input
		// exactly.
		assertArrayEquals(documento, p7.getContentInfo().getContentBytes());
		assertEquals(cert, p7.getCertificates()[0]);
		SignerInfo assinante = p7.getSignerInfos()[0];
		assertEquals("SHA-1", assinante.getDigestAlgorithmId().getName());
		PKCS9Attributes atributos = assinante.getAuthenticatedAttributes();
		// The messageDigest signed attribute must hold the SHA-1 of the document.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(documento),
				(byte[]) atributos.getAttributeValue(PKCS9Attribute.MESSAGE_DIGEST_OID));
		Signature verificador = Signature.getInstance("SHA1withRSA");
		verificador.initVerify(cert.getPublicKey());
		// The RSA signature covers the DER encoding of the signed attributes rather than the
		// document, so verifying it here ties the signature to the digest checked above.
		verificador.update(atributos.getDerEncoding());
		assertTrue(verificador.verify(assinante.getEncryptedDigest()));
	}

	@Test
	void assinaTextos() throws Exception {
		usarA1("Sempre");
		// "acentuação" checks that non-ASCII text is signed as its UTF-8 bytes.
		HttpResponse<String> resposta = assinarComPin("/assinarTexto", "[\"primeiro texto\", \"segundo texto\", \"acentuação\"]", PIN);

		verificarAssinaturas(certificado, resposta, "primeiro texto", "segundo texto", "acentuação");
	}

	@Test
	void assinaHashes() throws Exception {
		usarA1("Sempre");
		// Only the hex MD5 is sent, yet verification runs over "conteúdo", so the route must sign
		// that digest as the digest of the text.
		HttpResponse<String> resposta = assinarComPin("/assinarHash", "[\"" + hexMd5("conteúdo") + "\"]", PIN);

		verificarAssinaturas(certificado, resposta, "conteúdo");
	}

	@Test
	void assinaDocumentoP7s() throws Exception {
		usarA1("Sempre");
		byte[] documento = "%PDF-1.4 documento de teste".getBytes(StandardCharsets.UTF_8);
		// This route takes the raw Base64 of the document as the body, not a JSON array.
		HttpResponse<String> resposta = assinarComPin("/assinarP7s", Base64.getEncoder().encodeToString(documento), PIN);

		verificarP7s(certificado, documento, resposta);
	}

	@Test
	void statusMostraOCertificado() throws Exception {
		usarA1("Sempre");
		// A null body makes requisitar send a GET; the route reads the certificate, so it asks for
		// the PIN as well.
		HttpResponse<String> resposta = assinarComPin("/status", null, PIN);

		assertEquals(200, resposta.statusCode(), resposta.body());
		JsonObject status = new Gson().fromJson(resposta.body(), JsonObject.class);
		// The route reports the subject's CN under certificadoEmitidoPor and the keystore alias
		// under certificadoEmitidoPara.
		assertEquals("Usuario A1", status.get("certificadoEmitidoPor").getAsString());
		assertEquals("usuario", status.get("certificadoEmitidoPara").getAsString());
		// Only the dd/MM/yyyy start of the date is fixed; the time part may vary.
		assertTrue(status.get("certificadoValidoAte").getAsString().matches("\\d\\d/\\d\\d/\\d{4} .*"));
		assertTrue(status.has("certificadoValidoDe"));
		assertEquals(System.getProperty("java.runtime.version"), status.get("javaVersao").getAsString());
		assertTrue(status.get("sistemaOperacional").getAsString().startsWith(System.getProperty("os.name")));
		assertTrue(status.has("versao") && status.has("dataCompilacao") && status.has("javaVM") && status.has("diretorioConfiguracao"));
	}

	@Test
	void assinaturaTextoAssinaComOAlgoritmoDado() throws Exception {
		usarA1("Sempre");
		// obterCertificado blocks on the PIN window, so it runs on another thread while this
		// thread types the PIN.
		Future<Certificado> futuro = Executors.newSingleThreadExecutor().submit(() -> GerenciadorKeystore.getInstance().obterCertificado());
		digitarPin(PIN);
		Certificado cert = futuro.get(30, TimeUnit.SECONDS);
		byte[] conteudo = "conteúdo direto".getBytes(StandardCharsets.UTF_8);

		// Signs outside the HTTP routes; getNome must return a JCA Signature name, because
		// verificar passes it to Signature.getInstance.
		for (AlgoritmoAssinatura algoritmo : new AlgoritmoAssinatura[] { AlgoritmoAssinatura.SHA1_RSA, AlgoritmoAssinatura.MD5_RSA }) {
			byte[] assinatura = new AssinaturaTexto().assinar(conteudo, algoritmo, cert);
			verificar(certificado, algoritmo.getNome(), conteudo, Base64.getEncoder().encodeToString(assinatura));
		}
	}

	@Test
	void pinErradoPedeDeNovo() throws Exception {
		usarA1("Sempre");
		CompletableFuture<HttpResponse<String>> resposta = requisitar("/assinarTexto", "[\"texto\"]");
		digitarPin("errado");
		// A wrong PIN raises a "PIN Inválido" dialog; after OK the PIN window returns and the same
		// pending request completes.
		clicarOk(aguardarJanela(j -> j instanceof Dialog && "PIN Inválido".equals(((Dialog) j).getTitle())));
		digitarPin(PIN);

		verificarAssinaturas(certificado, resposta.get(30, TimeUnit.SECONDS), "texto");
	}

	@Test
	void cancelarRecusaAAssinatura() throws Exception {
		usarA1("Sempre");
		CompletableFuture<HttpResponse<String>> resposta = requisitar("/assinarTexto", "[\"texto\"]");
		// Cancelling the PIN window ends the route with status 500.
		clicarCancelar(aguardarJanela(j -> AssinadorEmTeste.procurar(j, javax.swing.JPasswordField.class, c -> true).isPresent()));

		assertEquals(500, resposta.get(30, TimeUnit.SECONDS).statusCode());
		// AssinadorExceptionHandler puts the innermost AssinadorException message in the body;
		// get() just returns the already completed response.
		assertEquals("Ação cancelada pelo usuário", resposta.get().body());
	}

	@Test
	void modosDoPin() throws Exception {
		usarA1("Sempre");
		// "Sempre" asks for the PIN on every request, so each call needs its own digitarPin.
		verificarAssinaturas(certificado, assinarComPin("/assinarTexto", "[\"um\"]", PIN), "um");
		verificarAssinaturas(certificado, assinarComPin("/assinarTexto", "[\"dois\"]", PIN), "dois");

		usarA1("Sem confirmação");
		// With "Sem confirmação" these requests complete with no window to answer.
		verificarAssinaturas(certificado, requisitar("/assinarTexto", "[\"tres\"]").get(30, TimeUnit.SECONDS), "tres");
		verificarAssinaturas(certificado, requisitar("/assinarTexto", "[\"quatro\"]").get(30, TimeUnit.SECONDS), "quatro");

		usarA1("Apenas confirmação");
		CompletableFuture<HttpResponse<String>> resposta = requisitar("/assinarTexto", "[\"cinco\"]");
		// "Apenas confirmação" shows only a yes/no prompt, identified by its label, and OK lets
		// the request go on.
		clicarOk(aguardarJanela(j -> AssinadorEmTeste.procurar(j, javax.swing.JLabel.class,
				l -> l.getText() != null && l.getText().startsWith("Confirma o uso do certificado")).isPresent()));
		verificarAssinaturas(certificado, resposta.get(30, TimeUnit.SECONDS), "cinco");
	}

	@Test
	void primeiroElementoVazioERecusado() throws Exception {
		// No window is involved, so plain post is enough: a blank first text (" ") and an empty
		// first hash ("") are both rejected with 500 and their own message, unlike the 400 an
		// empty body gets in ServidorTest.
		HttpResponse<String> texto = post("/assinarTexto", "[\" \"]");
		HttpResponse<String> hash = post("/assinarHash", "[\"\"]");

		assertEquals(500, texto.statusCode());
		assertEquals("Texto(s) para assinatura ausente(s)", texto.body());
		assertEquals(500, hash.statusCode());
		assertEquals("Hash(es) para assinatura ausente(s)", hash.body());
	}
}
