package br.jus.csjt.assinadorjt;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Inicia o programa numa JVM filha, como Main.main, e faz o papel do usuário nela: confirma a tela
 * de primeiro acesso, cancela a escolha de certificado que a página de status pede e, depois que o
 * navegador substituto gravou a página, aciona Sair no menu da bandeja.
 */
public class ProgramaFilho {

	public static void main(String[] args) throws Exception {
		Path pagina = Path.of(System.getenv("FIREFOX_PAGINA"));
		Thread usuario = new Thread(() -> {
			try {
				while (!Files.exists(pagina)) {
					for (Window janela : Window.getWindows()) {
						if (janela.isShowing() && janela instanceof Dialog) {
							if ("Primeiro acesso".equals(((Dialog) janela).getTitle())) {
								AssinadorEmTeste.clicarOk(janela);
							} else {
								AssinadorEmTeste.clicarCancelar(janela);
							}
						}
					}
					Thread.sleep(500);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		usuario.setDaemon(true);
		usuario.start();

		Main.main(args);
		AssinadorEmTeste.aguardarPagina(pagina);
		AssinadorEmTeste.acionarMenu("Sair");
		Thread.sleep(30_000);
		System.exit(3);
	}
}
