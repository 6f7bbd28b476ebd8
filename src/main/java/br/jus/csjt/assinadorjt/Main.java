/*
 * Starts the signer as a desktop process that serves signing requests through a local HTTPS
 * server. main builds a Main, and iniciar runs setup in a fixed order: close the JVM splash,
 * configure file logging, set the system look and feel, configure the Spark server, register the
 * exception mapper and CORS filter, map the routes, handle the first run, then create the tray
 * component. Server settings must be applied before any route is mapped, because Spark starts the
 * server when the first route is defined and rejects configuration after that. The signing itself
 * is done by the route classes built in configurarRoutes.
 */
package br.jus.csjt.assinadorjt;

import static spark.Spark.after;
import static spark.Spark.exception;
import static spark.Spark.get;
import static spark.Spark.ipAddress;
import static spark.Spark.port;
import static spark.Spark.post;
import static spark.Spark.secure;
import static spark.Spark.staticFileLocation;

import br.jus.csjt.assinadorjt.componente.AssinadorProperties;
import br.jus.csjt.assinadorjt.componente.Bandeja;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.componente.UsuarioProperties;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.SistemaOperacional;
import br.jus.csjt.assinadorjt.route.AssinadorExceptionHandler;
import br.jus.csjt.assinadorjt.route.AssinaturaHashRoute;
import br.jus.csjt.assinadorjt.route.AssinaturaP7sRoute;
import br.jus.csjt.assinadorjt.route.AssinaturaTextoRoute;
import br.jus.csjt.assinadorjt.route.StatusLogsRoute;
import br.jus.csjt.assinadorjt.route.StatusRoute;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;

import com.google.gson.Gson;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Route;

public class Main {

	private static final Logger log = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) {
		Main main = new Main();
		main.iniciar();
		// Logged only after iniciar returns, so on a first run it waits until the welcome dialog
		// has been dismissed.
		log.info("Assinador iniciado");
	}

	
	/**
	 * Configurar e iniciar os componentes da aplicação
	 */
	private void iniciar() {
		esconderSplashScreen();
		// Logging is configured here, so the trace and debug messages of every later step reach
		// the rolling file; esconderSplashScreen runs before it and logs nothing.
		configurarLogs();
		configurarVisual();
		configurarServidor();
		configurarFiltros();
		configurarRoutes();
		verificaPrimeiroAcesso();
		// The first-run check above shows a modal dialog that blocks this thread, so on a first
		// run the tray is created only after the user closes it.
		new Bandeja();
	}

	/**
	 * Exibir uma splash screen
	 */
	private void mostrarSplashScreen() {
		log.trace(">>> mostrarSplashScreen");
		Icon icon = new ImageIcon(getClass().getResource("/images/splash_screen.gif"));
		JLabel label = new JLabel(icon);
		JFrame f = new JFrame();
		f.getContentPane().add(label);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
		try {
			// Blocks the calling thread for the configured timeout while the frame is visible; if
			// interrupted, the frame is not hidden first, but it is still disposed below.
			Thread.sleep(AssinadorProperties.ASSINADOR_SPLASH_SCREEN_TIMEOUT);
			f.setVisible(false);
		} catch (InterruptedException e) {
			log.error("Erro ao mostrar a splash screen", e);
		}
		f.dispose();
		log.trace("<<< mostrarSplashScreen");
		
	}

	/**
	 * Configurar toda a estrutura de LOGs
	 */
	private void configurarLogs() {
		
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		// reset discards any configuration loaded from a logback file, so afterwards the only
		// appender is the one built here.
		loggerContext.reset();
				
		PatternLayoutEncoder pattern = new PatternLayoutEncoder();
		pattern.setContext(loggerContext);
		pattern.setPattern("%d [%thread] %-5level %logger{35} - %msg %n");
		pattern.start();
		
		RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
		
		SizeAndTimeBasedRollingPolicy policy = new SizeAndTimeBasedRollingPolicy<ILoggingEvent>();
		policy.setContext(loggerContext);
		policy.setParent(fileAppender);
		// %d rolls the file daily and %i numbers the files within one day whenever the current
		// file passes 10MB; maxHistory keeps ten periods of archives.
		policy.setFileNamePattern(AssinadorProperties.ASSINADOR_LOG + "-%d{yyyy-MM-dd}-%i.log");
		policy.setMaxFileSize("10MB");
		policy.setMaxHistory(10);
		// The policy and the encoder are started before the appender that uses them, so they are
		// ready when it opens the file.
		policy.start();
		
		fileAppender.setAppend(true);
		fileAppender.setContext(loggerContext);
		fileAppender.setName("RollingAppender");
		fileAppender.setRollingPolicy(policy);
		fileAppender.setFile(AssinadorProperties.ASSINADOR_LOG);
		fileAppender.setEncoder(pattern);
		fileAppender.start();
				
        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        rootLogger.addAppender(fileAppender);
        // Root at INFO limits output from libraries, while this application's package is raised to
        // TRACE so the entry and exit trace messages in this code are written.
        rootLogger.setLevel(Level.INFO);
        
        ch.qos.logback.classic.Logger assinadorLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("br.jus.csjt.assinadorjt");
        assinadorLogger.setLevel(Level.TRACE);
        
        // These are the first messages to go through the newly configured file appender.
        log.info("Iniciando execução do Shodô, versão " + AssinadorProperties.ASSINADOR_VERSAO);
        log.debug("Data de compilação: " + AssinadorProperties.ASSINADOR_DATA_COMPILACAO);
        	
	}

	/**
	 * Configurar para utilizar o aspecto visual do sistema operacional atual
	 */
	private void configurarVisual() {
		log.trace(">>> configurarVisual");
		try {
			// On failure the default Swing look and feel stays in place and startup continues.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			log.error("Erro ao definir tema", e);
		}
		log.trace("<<< configurarVisual");
	}

	/**
	 * Esconder a SplashScreen do Java
	 */
	@SneakyThrows
	private void esconderSplashScreen() {
		// invokeAndWait runs the close on the Swing event thread and blocks until it finishes;
		// @SneakyThrows lets its checked InterruptedException and InvocationTargetException
		// propagate without a throws clause.
		SwingUtilities.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// getSplashScreen throws HeadlessException in a headless environment, and it
				// returns null when the JVM was started without a splash image.
				if (!GraphicsEnvironment.isHeadless()) {
					SplashScreen splashScreen = SplashScreen.getSplashScreen();
					if (splashScreen != null) {
						splashScreen.close();
					}
				}
			}
		});
	}
	
	
	/**
	 * Configurar o servidor embed (SPARK) utilizado para prover acesso ao assinador pela página web
	 */
	private void configurarServidor() {
		log.trace(">>> configurarServidor");

		log.debug("Configurar ponto de acesso para conteúdo estático");
		staticFileLocation("/static/");

		log.debug("Definir o ip para escuta");
		// Binding to the loopback address means only processes on this machine can reach the
		// server.
		ipAddress("127.0.0.1");
		
		log.debug("Configurar porta " + AssinadorProperties.SERVIDOR_PORTA);
		port(AssinadorProperties.SERVIDOR_PORTA);
		
		String caminhoKeystore = AssinadorProperties.SERVIDOR_SSL_KEYSTORE;
		String keystorePassword = AssinadorProperties.SERVIDOR_SSL_KEYSTORE_PASSWORD;
		// The keystore is read from the classpath; if the resource is absent, getResource returns
		// null and this line throws NullPointerException, which stops startup.
		String pathCertificado = Main.class.getResource(caminhoKeystore).toExternalForm();
		
		log.debug("Ativar configuração HTTPS");
		// The null truststore arguments mean only the server side of TLS is configured and clients
		// are not asked for certificates.
		secure(pathCertificado, keystorePassword, null, null);
		
		log.trace("<<< configurarServidor");
	}

	/**
	 * Configurar filtros para CORS e captura de exceções
	 */
	private void configurarFiltros() {
		log.trace(">>> configurarFiltros");

		log.debug("Ativar mapeamento para exceção");
		// Any AssinadorException escaping a route is turned into a response by
		// AssinadorExceptionHandler instead of Spark's generic 500 response.
		exception(AssinadorException.class, new AssinadorExceptionHandler());

		log.debug("Ativar filtro para CORS");
		// The after filter runs following matched requests and adds the CORS headers, so pages
		// from other origins can read the responses.
		after((req, res) -> {
			res.header("Access-Control-Allow-Origin", "*");
			res.header("Access-Control-Allow-Methods", "*");
			res.header("Access-Control-Allow-Headers", "x-requested-with,content-type");
		});

		log.trace("<<< configurarFiltros");
	}

	/**
	 * Criar e ativar o endPoints que ficarão responsáveis por processar as requisições
	 */
	private void configurarRoutes() {
		log.trace(">>> configurarRoutes");
		
		log.debug("Criar rotas");
		Route assinaturaTexto = new AssinaturaTextoRoute(MimeType.JSON);
		Route assinaturaHash = new AssinaturaHashRoute(MimeType.JSON);
		Route assinaturaP7s = new AssinaturaP7sRoute(MimeType.TEXTO);
		
		Route status = new StatusRoute(MimeType.JSON);
		Route statusLogs = new StatusLogsRoute(MimeType.TEXTO);
		
		// One Gson instance is the response transformer for the JSON routes and serializes
		// whatever object each route returns; the P7S and logs routes have no transformer, so
		// their return value is written without conversion.
		final Gson gson = new Gson();
		
		log.debug("Ativar rotas");
		post("/assinarTexto", assinaturaTexto, gson::toJson);
		post("/assinarHash", assinaturaHash, gson::toJson);
		post("/assinarP7s", assinaturaP7s);

		get("/status", status, gson::toJson);
		get("/status/logs", statusLogs);
				
		log.trace("<<< configurarRoutes");
	}

	/**
	 * Verificar se o programa já foi executado pelo usuário
	 */
	private void verificaPrimeiroAcesso() {
		log.debug(">>> verificaPrimeiroAcesso");
		String isPrimeiroAcesso = UsuarioProperties.get("primeiro.acesso");
		// A missing property or any value equal to true ignoring case counts as a first run:
		// "TRUE" shows the welcome flow, while "false" or "yes" skip it because Boolean.valueOf
		// returns false for them.
		if (isPrimeiroAcesso == null || Boolean.valueOf(isPrimeiroAcesso).booleanValue()) {
			try {
				mostrarSplashScreen();
				log.debug("Gravar o fato de não ser mais o primeiro acesso");
				// The flag is written only after the splash finishes; if writing fails, the error
				// is logged and the welcome message still appears, so it will appear again on the
				// next start.
				UsuarioProperties.gravar("primeiro.acesso", "false");
			} catch (IOException e) {
				log.error("Erro ao gravar primeiro acesso no arquivo de preferencias", e);
			}
			log.debug("Mostrar mensagem avisando que será redirecionado para a página de status");
			StringBuilder sb = new StringBuilder("Bem vindo ao " + AssinadorProperties.ASSINADOR_NOME_LONG + ".\n")
			.append("\n")
			.append("Neste primeiro acesso você será convidado a conhecer a\n")
			.append("página de status do sistema, onde poderá obter algumas\n")
			.append("informações úteis.\n")
			.append("\n")
			.append("Caso se depare com uma página de erro no certificado, confirme\n")
			.append("a exceção de segurança clicando em \"Avançado\" e \"Adicionar\n")
			.append("Exceção\" no seu navegador.");
			
			// The dialog is modal and has no parent, so the status page opens only after the user
			// dismisses it.
			JOptionPane.showMessageDialog(null, sb.toString(), "Primeiro acesso", JOptionPane.INFORMATION_MESSAGE);
			SistemaOperacional.abrirUrl(AssinadorProperties.STATUS_URL);
		}
		log.trace("<<< verificaPrimeiroAcesso");
	}

}
