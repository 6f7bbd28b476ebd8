/*
 * Exercises the tray icon menu of the shared program instance: Status and Ajuda must open pages
 * through the browser command, which this test sees in the file named by FIREFOX_PAGINA, and
 * Configuração opens a window whose Ok and Cancelar decide what reaches the user configuration.
 * The page file is deleted before each test, so aguardarPagina only sees the page written by the
 * current test. The configuration tests change widgets on the Swing event thread with
 * invokeAndWait, then compare UsuarioProperties or the raw file bytes.
 */
package br.jus.csjt.assinadorjt;

import static br.jus.csjt.assinadorjt.AssinadorEmTeste.acionarMenu;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.aguardarJanela;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.aguardarPagina;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.clicar;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.configurar;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.digitarPin;
import static br.jus.csjt.assinadorjt.AssinadorEmTeste.procurar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.csjt.assinadorjt.componente.AssinadorProperties;
import br.jus.csjt.assinadorjt.componente.Configuracao;
import br.jus.csjt.assinadorjt.componente.UsuarioProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * O menu do ícone da bandeja (precisa de um hospedeiro de bandeja, como o trayer). Status e Ajuda
 * chegam ao substituto do navegador, stubs/firefox, que grava a página em FIREFOX_PAGINA.
 */
class BandejaTest {

	/**
	 * Read once when the class loads; if the variable is unset, Path.of throws and no test in the
	 * class runs.
	 */
	private static final Path PAGINA = Path.of(System.getenv("FIREFOX_PAGINA"));

	@BeforeAll
	static void iniciar() throws Exception {
		AssinadorEmTeste.iniciar();
	}

	@BeforeEach
	void limparPagina() throws Exception {
		Files.deleteIfExists(PAGINA);
	}

	@Test
	void statusAbreAPaginaDeStatusNoNavegador() throws Exception {
		AssinadorEmTeste.usarA1("Sempre");
		acionarMenu("Status");
		// Status needs the certificate, so the PIN window appears before any page is written.
		digitarPin(AssinadorEmTeste.PIN_A1);
		String pagina = aguardarPagina(PAGINA);

		// The page file holds the URL on its first line and the page after it, which is why the
		// check expects the URL followed by "\n".
		assertTrue(pagina.startsWith(AssinadorProperties.STATUS_URL + "\n"), pagina);
		assertTrue(pagina.contains("\"certificadoEmitidoPor\":\"Usuario A1\""), pagina);
	}

	@Test
	void ajudaAbreAPaginaDeAjudaNoNavegadorPadrao() throws Exception {
		acionarMenu("Ajuda");
		String pagina = aguardarPagina(PAGINA);

		assertTrue(pagina.startsWith(AssinadorProperties.ASSINADOR_AJUDA_URL + "\n"), pagina);
		assertTrue(pagina.contains("<h1>Ajuda do Assinador</h1>"), pagina);
	}

	/**
	 * The menu action runs later on the event thread, so the window is waited for instead of being
	 * available right away.
	 */
	static Configuracao abrirConfiguracao() throws Exception {
		acionarMenu("Configuração");
		return (Configuracao) aguardarJanela(j -> j instanceof Configuracao);
	}

	@Test
	void configuracaoOkGravaAsTresChaves() throws Exception {
		// Starting with A1 off means Ok must take the checkbox, the file and the mode from the
		// window itself.
		configurar(UsuarioProperties.USAR_CERTIFICADO_A1, "false", UsuarioProperties.QUANDO_SOLICITAR_PIN_DEFAULT, "Sempre");
		Configuracao janela = abrirConfiguracao();
		SwingUtilities.invokeAndWait(() -> {
			procurar(janela, JComboBox.class, c -> true).get().setSelectedItem("Sem confirmação");
			procurar(janela, JCheckBox.class, c -> true).get().setSelected(true);
		});
		clicar(janela, "Localizar certificado");
		Path certificado = AssinadorEmTeste.certificadoA1();
		// "Localizar certificado" opens a file chooser, and escolherArquivo picks the keytool
		// certificate in it.
		AssinadorEmTeste.escolherArquivo(certificado);
		clicar(janela, "Ok");
		AssinadorEmTeste.aguardarFechar(janela);

		assertFalse(janela.isShowing());
		// All three keys written by Ok are checked.
		assertEquals("true", UsuarioProperties.get(UsuarioProperties.USAR_CERTIFICADO_A1));
		assertEquals(certificado.toString(), UsuarioProperties.get(UsuarioProperties.LOCAL_CERTIFICADO_A1));
		assertEquals("Sem confirmação", UsuarioProperties.get(UsuarioProperties.QUANDO_SOLICITAR_PIN_DEFAULT));
	}

	@Test
	void configuracaoOkComA1SemArquivoPedeOArquivo() throws Exception {
		AssinadorEmTeste.usarA1("Sempre");
		Path arquivoConfig = Path.of(AssinadorProperties.ASSINADOR_CONFIG);
		Properties configuracao = new Properties();
		try (InputStream entrada = Files.newInputStream(arquivoConfig)) {
			configuracao.load(entrada);
		}
		// Removing the path from the file directly makes the window open with A1 checked but no
		// file, so Ok must open the chooser itself.
		configuracao.remove(UsuarioProperties.LOCAL_CERTIFICADO_A1);
		try (OutputStream saida = Files.newOutputStream(arquivoConfig)) {
			configuracao.store(saida, null);
		}
		Configuracao janela = abrirConfiguracao();
		SwingUtilities.invokeAndWait(() -> procurar(janela, JCheckBox.class, c -> true).get().setSelected(true));
		clicar(janela, "Ok");
		Path certificado = AssinadorEmTeste.certificadoA1();
		AssinadorEmTeste.escolherArquivo(certificado);
		AssinadorEmTeste.aguardarFechar(janela);

		assertEquals(certificado.toString(), UsuarioProperties.get(UsuarioProperties.LOCAL_CERTIFICADO_A1));
	}

	@Test
	void configuracaoCancelarNaoGravaEReabreComOArquivoSalvo() throws Exception {
		AssinadorEmTeste.usarA1("Apenas confirmação");
		byte[] antes = Files.readAllBytes(Path.of(AssinadorProperties.ASSINADOR_CONFIG));
		Configuracao janela = abrirConfiguracao();
		// The window shows only the file name, not the full path.
		assertTrue(procurar(janela, JLabel.class, l -> "usuario.pfx".equals(l.getText())).isPresent());
		SwingUtilities.invokeAndWait(() -> {
			procurar(janela, JComboBox.class, c -> true).get().setSelectedItem("Sempre");
			procurar(janela, JCheckBox.class, c -> true).get().setSelected(false);
		});
		clicar(janela, "Cancelar");
		AssinadorEmTeste.aguardarFechar(janela);

		assertFalse(janela.isShowing());
		// Comparing the whole file before and after means any write of the changed mode or
		// checkbox fails the test.
		assertEquals(new String(antes), new String(Files.readAllBytes(Path.of(AssinadorProperties.ASSINADOR_CONFIG))));
	}
}
