/*
 * Runs the signing routes against a PKCS#11 token that the script stubs/token-a3 sets up, reached
 * through the driver library path the script prints. Before each test the user configuration is
 * reset to A1 off, that driver under the name "usuario", and PIN mode "Sempre". The certificate is
 * not known in advance, so it is taken from a response's certchain and checked by subject before
 * the AssinaturaA1Test helpers verify the signatures with it. The script's output also gives a
 * server PID, which is killed after all tests.
 */
package br.jus.csjt.assinadorjt;

import static br.jus.csjt.assinadorjt.AssinadorEmTeste.aguardarJanela;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.clicar;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.clicarOk;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.configurar;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.digitarPin;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.procurar;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.requisitar;
import static br.jus.csjt.assinadorjt.AssinaturaA1Test.assinarComPin;
import static br.jus.csjt.assinadorjt.AssinaturaA1Test.hexMd5;
import static br.jus.csjt.assinadorjt.AssinaturaA1Test.verificarAssinaturas;
import static br.jus.csjt.assinadorjt.AssinaturaA1Test.verificarP7s;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.csjt.assinadorjt.componente.SolicitarDriverDialog;
import br.jus.csjt.assinadorjt.componente.UsuarioProperties;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * O token é o substituto de stubs/token-a3, servido pelo p11-kit no endereço que o pom põe em
 * P11_KIT_SERVER_ADDRESS.
 */
class TokenA3Test {

	/**
	 * Passed to the script, so the token is set up with this PIN.
	 */
	private static final String PIN = "123456";
	private static final Path PASTA = Path.of("target", "token-a3");

	private static String driver;
	private static String pidServidor;

	@BeforeAll
	static void iniciar() throws Exception {
		AssinadorEmTeste.iniciar();
		Files.createDirectories(PASTA);
		Path arquivoSaida = PASTA.resolve("script.out");
		// Standard error is merged into script.out, so both markers can be searched in one text.
		Process script = new ProcessBuilder("stubs/token-a3", PASTA.toString(), PIN).redirectErrorStream(true)
				.redirectOutput(arquivoSaida.toFile()).start();
		// A nonzero exit fails the setup, so no test in the class runs.
		assertEquals(0, script.waitFor());
		String saida = Files.readString(arquivoSaida);
		// Takes everything after the 10-character marker, trimmed, so the marker's line must be
		// the last non-blank output; "# driver: /a/b.so\n" gives "/a/b.so".
		driver = saida.substring(saida.indexOf("# driver: ") + 10).trim();
		// (?s) lets the dots span lines and keeps only the captured digits; if the marker is
		// missing, replaceAll returns the whole output unchanged.
		pidServidor = saida.replaceAll("(?s).*P11_KIT_SERVER_PID=(\\d+).*", "$1");
	}

	@AfterAll
	static void pararServidor() throws Exception {
		new ProcessBuilder("kill", pidServidor).start().waitFor();
	}

	@BeforeEach
	void usarToken() throws Exception {
		// Runs before each test, undoing whatever the previous test saved.
		configurar(UsuarioProperties.USAR_CERTIFICADO_A1, "false", UsuarioProperties.NOME_DRIVER, "usuario",
				UsuarioProperties.CAMINHO_DRIVER, driver, UsuarioProperties.QUANDO_SOLICITAR_PIN_DEFAULT, "Sempre");
	}

	static X509Certificate certificadoDaResposta(HttpResponse<String> resposta) throws Exception {
		String cadeia = new Gson().fromJson(resposta.body(), JsonObject.class).get("certchain").getAsString();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertPath(
				new ByteArrayInputStream(Base64.getDecoder().decode(cadeia)), "PkiPath").getCertificates().get(0);
		// The subject check proves the signer is the token's certificate and not the A1 file.
		assertEquals("CN=Usuario A3,O=Teste", cert.getSubjectX500Principal().getName());
		return cert;
	}

	@Test
	@SuppressWarnings("unchecked")
	void assinaTextosComODriverSalvoEGuardaAEscolha() throws Exception {
		// With no alias saved, the program asks which certificate to use through the combo.
		configurar(UsuarioProperties.ALIAS, "");
		CompletableFuture<HttpResponse<String>> futuro = requisitar("/assinarTexto", "[\"texto do token\"]");
		Window janela = aguardarJanela(j -> procurar(j, JComboBox.class, c -> true).isPresent());
		JComboBox<?> combo = procurar(janela, JComboBox.class, c -> true).get();
		assertEquals(1, combo.getItemCount());
		assertEquals("usuario", combo.getSelectedItem());
		// Renders the entry the way the list would, to read the text the user sees; the cast to an
		// Object renderer is what needs the unchecked suppression.
		JLabel exibido = (JLabel) ((ListCellRenderer<Object>) combo.getRenderer()).getListCellRendererComponent(new JList<>(), "usuario", 0, false, false);
		assertTrue(exibido.getText().startsWith("Usuario A3, valido até "), exibido.getText());
		digitarPin(PIN);
		HttpResponse<String> resposta = futuro.get(30, TimeUnit.SECONDS);

		assertEquals(200, resposta.statusCode(), resposta.body());
		verificarAssinaturas(certificadoDaResposta(resposta), resposta, "texto do token");
		// After success, the driver name, path and chosen alias are all saved.
		assertEquals("usuario", UsuarioProperties.get(UsuarioProperties.NOME_DRIVER));
		assertEquals(driver, UsuarioProperties.get(UsuarioProperties.CAMINHO_DRIVER));
		assertEquals("usuario", UsuarioProperties.get(UsuarioProperties.ALIAS));
	}

	@Test
	void assinaHashesNoToken() throws Exception {
		HttpResponse<String> resposta = assinarComPin("/assinarHash", "[\"" + hexMd5("conteúdo") + "\"]", PIN);

		assertEquals(200, resposta.statusCode(), resposta.body());
		verificarAssinaturas(certificadoDaResposta(resposta), resposta, "conteúdo");
	}

	@Test
	void assinaDocumentoP7sNoToken() throws Exception {
		byte[] documento = "documento do token".getBytes(StandardCharsets.UTF_8);
		// The p7s body carries no chain, so the certificate comes from a text signature made on
		// the same token just before.
		HttpResponse<String> texto = assinarComPin("/assinarTexto", "[\"x\"]", PIN);
		HttpResponse<String> resposta = assinarComPin("/assinarP7s", Base64.getEncoder().encodeToString(documento), PIN);

		verificarP7s(certificadoDaResposta(texto), documento, resposta);
	}

	@Test
	void statusMostraOTokenDesconectado() throws Exception {
		HttpResponse<String> resposta = assinarComPin("/status", null, PIN);

		assertEquals(200, resposta.statusCode(), resposta.body());
		JsonObject leitora = new Gson().fromJson(resposta.body(), JsonObject.class).getAsJsonObject("informacaoLeitora");
		assertEquals("Token A3", leitora.get("nome").getAsString().trim());
		assertEquals("SoftHSM project", leitora.get("fabricante").getAsString().trim());
		assertTrue(leitora.get("modelo").getAsString().startsWith("SoftHSM"));
		// The status route reports the reader as logged out.
		assertTrue(leitora.get("loggedOut").getAsBoolean());
	}

	@Test
	void pinErradoPedeDeNovo() throws Exception {
		CompletableFuture<HttpResponse<String>> futuro = requisitar("/assinarTexto", "[\"texto\"]");
		digitarPin("000000");
		clicarOk(aguardarJanela(j -> j instanceof Dialog && "PIN Inválido".equals(((Dialog) j).getTitle())));
		// After a wrong PIN the certificate window comes back with a label saying the PIN was
		// wrong.
		Window novoPedido = aguardarJanela(j -> procurar(j, JComboBox.class, c -> true).isPresent());
		assertTrue(procurar(novoPedido, JLabel.class, l -> "O PIN foi digitado errado".equals(l.getText())).isPresent());
		digitarPin(PIN);
		HttpResponse<String> resposta = futuro.get(30, TimeUnit.SECONDS);

		verificarAssinaturas(certificadoDaResposta(resposta), resposta, "texto");
	}

	@Test
	void driverEscolhidoNoSeletorQuandoNenhumEstaSalvo() throws Exception {
		// Empty driver name and path force the SolicitarDriverDialog to ask for the library.
		configurar(UsuarioProperties.NOME_DRIVER, "", UsuarioProperties.CAMINHO_DRIVER, "");
		CompletableFuture<HttpResponse<String>> futuro = requisitar("/assinarTexto", "[\"texto\"]");
		Window pedido = aguardarJanela(j -> procurar(j, SolicitarDriverDialog.class, c -> true).isPresent());
		clicar(pedido, "Selecionar...");
		AssinadorEmTeste.escolherArquivo(Path.of(driver));
		// OK is pressed only after the chooser has closed and filled in the path.
		clicarOk(pedido);
		digitarPin(PIN);
		HttpResponse<String> resposta = futuro.get(30, TimeUnit.SECONDS);

		verificarAssinaturas(certificadoDaResposta(resposta), resposta, "texto");
		assertEquals(driver, UsuarioProperties.get(UsuarioProperties.CAMINHO_DRIVER));
	}

	@Test
	void requisicoesSeguidasReusamOPinDepoisDoLogout() throws Exception {
		HttpResponse<String> primeira = assinarComPin("/assinarTexto", "[\"um\"]", PIN);
		// In "Sem confirmação" mode the next two requests complete with no window at all.
		configurar(UsuarioProperties.QUANDO_SOLICITAR_PIN_DEFAULT, "Sem confirmação");
		HttpResponse<String> segunda = requisitar("/assinarTexto", "[\"dois\"]").get(30, TimeUnit.SECONDS);
		HttpResponse<String> terceira = requisitar("/assinarHash", "[\"" + hexMd5("tres") + "\"]").get(30, TimeUnit.SECONDS);
		configurar(UsuarioProperties.QUANDO_SOLICITAR_PIN_DEFAULT, "Apenas confirmação");
		CompletableFuture<HttpResponse<String>> quarta = requisitar("/assinarTexto", "[\"quatro\"]");
		// In "Apenas confirmação" mode the prompt names the certificate, "Usuario A3?", and OK
		// lets the request finish.
		clicarOk(aguardarJanela(j -> procurar(j, JLabel.class, l -> "Usuario A3?".equals(l.getText())).isPresent()));

		// All four responses are checked against the first response's certificate, so every mode
		// must sign with the same token key.
		X509Certificate cert = certificadoDaResposta(primeira);
		verificarAssinaturas(cert, primeira, "um");
		verificarAssinaturas(cert, segunda, "dois");
		verificarAssinaturas(cert, terceira, "tres");
		verificarAssinaturas(cert, quarta.get(30, TimeUnit.SECONDS), "quatro");
	}
}
