/*
 * Lists the supported operating systems and offers static helpers that detect the running one,
 * check for 64-bit, and open a URL in Firefox. The OS name comes from a replaceable
 * EnvironmentAccess. Detection compares its prefix, ignoring case, with each constant's display
 * name. Any OS that is neither Windows nor Linux is treated as MACOS.
 */
package br.jus.csjt.assinadorjt.pojo;

import br.jus.csjt.assinadorjt.componente.EnvironmentAccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SistemaOperacional {
	LINUX("Linux"),
	WINDOWS("Windows"),
	MACOS("MacOS");
	
	private static final Logger log = LoggerFactory.getLogger(SistemaOperacional.class);
	
	private final String nome;
	
	/**
	 * Static and replaceable through setEnvironment; a replacement affects every later detection
	 * call.
	 */
	private static EnvironmentAccess environment = new EnvironmentAccess();
	
	private SistemaOperacional(String nome) {
		this.nome = nome;
	}
	
	public static EnvironmentAccess getEnvironment() {
		return environment;
	}

	public static void setEnvironment(EnvironmentAccess environment) {
		SistemaOperacional.environment = environment;
	}

	public static String getNomeSO() {
		return getEnvironment().getNomeOS();
	}
	
	public static boolean isLinux() {
		// Example: "Linux" and "linux" both match, because both sides are upper-cased before the
		// prefix test.
		return getNomeSO().toUpperCase().startsWith(LINUX.toString().toUpperCase());
	}
	public static boolean isWindows() {
		return getNomeSO().toUpperCase().startsWith(WINDOWS.toString().toUpperCase());
	}
	
	public static SistemaOperacional getSistemaAtual() {
		// Windows is tested first; e.g. "Mac OS X" matches neither prefix and yields MACOS, as
		// does any unknown name.
		return isWindows() ? WINDOWS : isLinux() ? LINUX : MACOS;
	}
	
	public static boolean is64Bit() {
		if (isWindows()) {
			// On Windows, 64-bit is inferred from whether the environment reports a non-null
			// Program Files (x86) value.
			return getEnvironment().getProgramFilesX86() != null;			
		} else {
			// Elsewhere the first line of "uname -m" is checked for "64", so "x86_64" or "aarch64"
			// gives true and "i686" false; empty output or an IOException gives false.
			try (InputStream is = Runtime.getRuntime().exec("uname -m").getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is))
			) {
				String retorno = br.readLine();
				return retorno != null && retorno.indexOf("64") != -1;
			} catch (IOException e) {
				log.warn("Nao foi possivel ler a arquitetura do sistema operacional", e);
				return false;
			}  
		}
	}
	
	
	public static void abrirUrl(String url) {
		try {
			// Parsing as a URI rejects malformed input; a URISyntaxException is logged and nothing
			// is launched.
			String endereco = new URI(url).toString();
			if (isWindows()) {
				Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "firefox.exe", "\"" + endereco + "\""});
			} else if (isLinux()) {
				Runtime.getRuntime().exec(new String[] {"firefox", endereco});
			} else {
				Runtime.getRuntime().exec(new String[] {"open", "-n", "/Applications/Firefox.app", "--args", endereco});
			}				
			} catch (IOException | URISyntaxException e) {
				log.error("Erro ao executar comando no sistema operacional", e);
			}
	}
		
	/**
	 * Library search roots: the environment's system root on Windows, otherwise /usr/lib first and
	 * then /usr/local/lib/.
	 */
	public List<String> getSystemRoot() {
		List<String> result = new ArrayList<>();
		if (isWindows()) {
			result.add(getEnvironment().getSystemRoot());
		} else {
			result.add("/usr/lib"); // Primeira prioridade
			result.add("/usr/local/lib/"); // Segunda prioridade
		}
		return result;
	}
	
	@Override
	public String toString() {
		return nome;
	}
	
}
