/*
 * Reads and writes single user settings in a properties file whose path comes from
 * AssinadorProperties.ASSINADOR_CONFIG, using the key constants declared here. Every call reloads
 * the whole file from disk, so nothing is cached between calls.
 */
package br.jus.csjt.assinadorjt.componente;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import lombok.SneakyThrows;

public class UsuarioProperties {

	public final static String NOME_DRIVER = "nome.driver";
	public final static String CAMINHO_DRIVER = "caminho.driver";
	public final static String ALIAS = "alias";
	public final static String PRIMEIRO_ACESSO = "primeiro.acesso";
	public final static String USAR_CERTIFICADO_A1 = "usar.certificado.a1";
	public final static String LOCAL_CERTIFICADO_A1 = "local.certificado.a1";
	public final static String QUANDO_SOLICITAR_PIN_DEFAULT = "quando.solicitar.pin.default";

	private static Path arquivoConfig = Paths.get(AssinadorProperties.ASSINADOR_CONFIG);

	// An IOException passes up unchanged without being declared.
	@SneakyThrows
	public static String get(String propriedade){
		Properties props = carregarArquivo();
		return props.getProperty(propriedade);
	}

	/**
	 * Loads every current entry, changes one and rewrites the whole file, so other keys are kept
	 * and an existing key has its value replaced.
	 */
	public static void gravar(String propriedade, String valor) throws IOException {
		Properties props = carregarArquivo();
		props.setProperty(propriedade, valor);
		try (OutputStream outputStream = Files.newOutputStream(arquivoConfig)) {
			props.store(outputStream, null);
		}
	}

	private static Properties carregarArquivo() throws IOException {
		// On first use creates the parent folders and an empty file, so a missing file reads as no
		// settings and get returns null for any key.
		if (!Files.exists(arquivoConfig)) {
			Files.createDirectories(arquivoConfig.getParent());
			Files.createFile(arquivoConfig);
		}
		try (InputStream inputStream = Files.newInputStream(arquivoConfig)) {
			Properties props = new Properties();
			props.load(inputStream);
			return props;
		}
	}
}
