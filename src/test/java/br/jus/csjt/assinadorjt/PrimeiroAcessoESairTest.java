/*
 * Runs ProgramaFilho once in a child JVM with a temporary home and records its exit code; both
 * tests then only inspect files the child left there. The child gets the parent's JVM arguments,
 * user.home set to the temporary directory, and a classpath that starts with a directory holding a
 * rewritten assinador.properties, so its server takes the next port. Paths the parent builds from
 * its own home are moved onto the temporary home by string replacement.
 */
package br.jus.csjt.assinadorjt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.csjt.assinadorjt.componente.AssinadorProperties;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * O programa numa JVM filha (ProgramaFilho), com uma pasta pessoal sem configurações e, pois o
 * servidor destes testes já ocupa a porta, com um assinador.properties de outra porta à frente no
 * classpath.
 */
class PrimeiroAcessoESairTest {

	/**
	 * One above the port the shared server of the other tests already holds.
	 */
	private static final int PORTA = AssinadorProperties.SERVIDOR_PORTA + 1;

	@TempDir
	static Path casa;

	private static int saida;

	@BeforeAll
	static void executar() throws Exception {
		Path classes = Files.createDirectories(casa.resolve("classes"));
		Properties propriedades = new Properties();
		try (InputStream entrada = Main.class.getResourceAsStream("/assinador.properties")) {
			propriedades.load(entrada);
		}
		// Only the port changes; every other property is copied unchanged.
		propriedades.setProperty("servidor.porta", String.valueOf(PORTA));
		try (var gravacao = Files.newOutputStream(classes.resolve("assinador.properties"))) {
			propriedades.store(gravacao, null);
		}

		List<String> comando = new ArrayList<>();
		comando.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		// Passes the parent's JVM flags on, so the child runs under the same options.
		comando.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		comando.add("-Duser.home=" + casa);
		comando.add("-cp");
		// classes comes first, so the child's resource lookup finds the rewritten
		// assinador.properties before the original.
		comando.add(classes + File.pathSeparator + System.getProperty("java.class.path"));
		comando.add(ProgramaFilho.class.getName());
		ProcessBuilder programa = new ProcessBuilder(comando).inheritIO();
		programa.environment().put("FIREFOX_PAGINA", casa.resolve("pagina.html").toString());
		Process processo = programa.start();
		// ProgramaFilho exits with 3 on its own 30 s after choosing Sair, so the 120 s limit only
		// catches a child that hangs before that.
		assertTrue(processo.waitFor(120, TimeUnit.SECONDS), "o programa não terminou");
		saida = processo.exitValue();
	}

	@Test
	void primeiroAcessoGravaEAbreAPaginaDeStatus() throws Exception {
		Properties configuracao = new Properties();
		try (InputStream entrada = Files.newInputStream(Path.of(
				AssinadorProperties.ASSINADOR_CONFIG.replace(System.getProperty("user.home"), casa.toString())))) {
			configuracao.load(entrada);
		}
		String pagina = Files.readString(casa.resolve("pagina.html"));

		assertEquals("false", configuracao.getProperty("primeiro.acesso"));
		assertTrue(pagina.startsWith("https://localhost:" + PORTA + "/status\n"), pagina);
		// The status page carries the cancellation message because ProgramaFilho cancels the
		// certificate choice the page asks for.
		assertTrue(pagina.contains("Ação cancelada pelo usuário"), pagina);
	}

	@Test
	void sairParaOServidorEEncerraComZero() throws Exception {
		// o log é gravado no charset da máquina
		String log = Files.readString(Path.of(AssinadorProperties.ASSINADOR_LOG.replace(System.getProperty("user.home"), casa.toString())),
				Charset.defaultCharset());

		// 0 instead of ProgramaFilho's 3 shows that Sair itself ended the process.
		assertEquals(0, saida);
		assertTrue(log.contains("Encerrando Assinador..."), log);
	}
}
