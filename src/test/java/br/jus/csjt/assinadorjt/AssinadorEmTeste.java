package br.jus.csjt.assinadorjt;

import br.jus.csjt.assinadorjt.componente.AssinadorProperties;
import br.jus.csjt.assinadorjt.componente.UsuarioProperties;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Inicia o programa uma vez por JVM, como Main.main o inicia, e fala com ele como a página web e o
 * usuário falariam: pelas rotas HTTPS e pelas janelas que ele mostra.
 */
public final class AssinadorEmTeste {

	public static final String PIN_A1 = "123456";

	public static final String URL = "https://localhost:" + AssinadorProperties.SERVIDOR_PORTA;

	private static HttpClient cliente;

	private AssinadorEmTeste() {
	}

	public static synchronized void iniciar() throws Exception {
		if (cliente != null) {
			return;
		}
		Files.deleteIfExists(Paths.get(AssinadorProperties.ASSINADOR_CONFIG));
		UsuarioProperties.gravar(UsuarioProperties.PRIMEIRO_ACESSO, "false");
		Main.main(new String[0]);
		spark.Spark.awaitInitialization();

		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (InputStream entrada = Main.class.getResourceAsStream(AssinadorProperties.SERVIDOR_SSL_KEYSTORE)) {
			keystore.load(entrada, AssinadorProperties.SERVIDOR_SSL_KEYSTORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory confianca = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		confianca.init(keystore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, confianca.getTrustManagers(), null);
		cliente = HttpClient.newBuilder().sslContext(ssl).build();
	}

	public static HttpResponse<String> get(String caminho) throws Exception {
		return requisitar(caminho, null).get();
	}

	public static HttpResponse<String> post(String caminho, String corpo) throws Exception {
		return requisitar(caminho, corpo).get();
	}

	/**
	 * GET sem corpo, POST com corpo. A rota fica parada enquanto o programa espera o usuário numa
	 * janela; o teste responde a janela e depois lê a resposta.
	 */
	public static CompletableFuture<HttpResponse<String>> requisitar(String caminho, String corpo) {
		HttpRequest.Builder requisicao = HttpRequest.newBuilder(URI.create(URL + caminho));
		if (corpo != null) {
			requisicao.POST(HttpRequest.BodyPublishers.ofString(corpo));
		}
		return cliente.sendAsync(requisicao.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Um PKCS#12 de teste, criado uma vez com o keytool do JDK, com a senha {@link #PIN_A1}. */
	public static synchronized Path certificadoA1() throws Exception {
		Path arquivo = Paths.get(System.getProperty("user.home"), "usuario.pfx");
		if (!Files.exists(arquivo)) {
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "usuario", "-validity", "365",
					"-dname", "CN=Usuario A1, O=Teste", "-storetype", "PKCS12", "-keystore", arquivo.toString(),
					"-storepass", PIN_A1, "-keypass", PIN_A1).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new AssertionError("keytool falhou");
			}
		}
		return arquivo;
	}

	/** Usa o certificado A1 de teste, pedindo o PIN conforme o modo. */
	public static void usarA1(String modoPin) throws Exception {
		configurar(UsuarioProperties.USAR_CERTIFICADO_A1, "true", UsuarioProperties.LOCAL_CERTIFICADO_A1, certificadoA1().toString(),
				UsuarioProperties.QUANDO_SOLICITAR_PIN_DEFAULT, modoPin);
	}

	/** Aciona um item do menu do ícone da bandeja, como um clique do usuário. */
	public static void acionarMenu(String rotulo) {
		PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			if (rotulo.equals(item.getLabel())) {
				ActionEvent evento = new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand());
				SwingUtilities.invokeLater(() -> {
					for (ActionListener ouvinte : item.getActionListeners()) {
						ouvinte.actionPerformed(evento);
					}
				});
				return;
			}
		}
		throw new AssertionError("Item " + rotulo + " ausente do menu");
	}

	/** Espera até 60 s a página que stubs/firefox grava: a URL na primeira linha, depois a página. */
	public static String aguardarPagina(Path pagina) throws Exception {
		for (int i = 0; i < 600 && !Files.exists(pagina); i++) {
			Thread.sleep(100);
		}
		return Files.readString(pagina);
	}

	public static void configurar(String... chavesEValores) throws Exception {
		for (int i = 0; i < chavesEValores.length; i += 2) {
			UsuarioProperties.gravar(chavesEValores[i], chavesEValores[i + 1]);
		}
	}

	/** Espera até 30 s uma janela visível que atenda o critério. */
	public static Window aguardarJanela(Predicate<Window> criterio) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window janela : Window.getWindows()) {
				if (janela.isShowing() && criterio.test(janela)) {
					return janela;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Janela esperada não apareceu");
	}

	public static <T extends Component> Optional<T> procurar(Container raiz, Class<T> tipo, Predicate<T> criterio) {
		for (Component filho : raiz.getComponents()) {
			if (tipo.isInstance(filho) && criterio.test(tipo.cast(filho))) {
				return Optional.of(tipo.cast(filho));
			}
			if (filho instanceof Container) {
				Optional<T> achado = procurar((Container) filho, tipo, criterio);
				if (achado.isPresent()) {
					return achado;
				}
			}
		}
		return Optional.empty();
	}

	public static void clicar(Container raiz, String texto) throws Exception {
		AbstractButton botao = procurar(raiz, AbstractButton.class, b -> texto.equals(b.getText()))
				.orElseThrow(() -> new AssertionError("Botão " + texto + " ausente"));
		SwingUtilities.invokeLater(botao::doClick);
	}

	public static void clicarOk(Container raiz) throws Exception {
		clicar(raiz, UIManager.getString("OptionPane.okButtonText"));
	}

	public static void clicarCancelar(Container raiz) throws Exception {
		clicar(raiz, UIManager.getString("OptionPane.cancelButtonText"));
	}

	/** Espera a janela do PIN, digita o PIN e confirma. */
	public static void digitarPin(String pin) throws Exception {
		Window janela = aguardarJanela(j -> procurar(j, JPasswordField.class, c -> true).isPresent());
		JPasswordField campo = procurar(janela, JPasswordField.class, c -> true).get();
		SwingUtilities.invokeAndWait(() -> campo.setText(pin));
		clicarOk(janela);
		aguardarFechar(janela);
	}

	/** Espera o seletor de arquivos, escolhe o arquivo e confirma. */
	public static void escolherArquivo(Path arquivo) throws Exception {
		Window seletor = aguardarJanela(j -> procurar(j, JFileChooser.class, c -> true).isPresent());
		JFileChooser escolha = procurar(seletor, JFileChooser.class, c -> true).get();
		SwingUtilities.invokeAndWait(() -> {
			escolha.setSelectedFile(arquivo.toFile());
			escolha.approveSelection();
		});
		aguardarFechar(seletor);
		SwingUtilities.invokeAndWait(() -> { });
	}

	public static void aguardarFechar(Window janela) throws InterruptedException {
		for (int i = 0; i < 300 && janela.isShowing(); i++) {
			Thread.sleep(100);
		}
	}
}
