/*
 * Puts an icon with a popup menu in the desktop system tray when the platform supports one. The
 * constructor builds the menu items, each wired to its own action: passing the status URL to
 * SistemaOperacional.abrirUrl, showing the single Configuracao frame kept in a field, opening the
 * help page in the browser, or shutting down. It then adds the icon and shows a balloon with the
 * version. A failure to read the icon image reaches the constructor, which logs it and shows an
 * error dialog; a failure to add the icon to the tray is only logged.
 */
package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.pojo.SistemaOperacional;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Spark;

public class Bandeja {

    private static final Logger log = LoggerFactory.getLogger(Bandeja.class);
    /**
     * Serves as tooltip, balloon title and dialog title. Reading it initializes
     * AssinadorProperties if that has not happened yet.
     */
    private static final String LABEL_ICONE = AssinadorProperties.ASSINADOR_NOME_SHORT + " - " + AssinadorProperties.ASSINADOR_VERSAO;
    /**
     * One frame is built together with the tray and reused; each menu click just shows it again,
     * and its componentShown handler reloads the stored file name.
     */
    private Configuracao configuracao = new Configuracao();

    public Bandeja() {
        try {
            log.info("Preparando icone da bandeja do sistema (system tray).");
            this.configurarSystemTray();

        } catch (IOException e) {
            log.error("Erro ao ler icone da bandeja", e);
            JOptionPane.showConfirmDialog(null, "Erro ao carregar ícone: " + e.getMessage(), LABEL_ICONE, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Configura icone da bandeja
     * 
     * @throws IOException
     */
    private void configurarSystemTray() throws IOException {
        // Returns before the image is read, so an unsupported tray yields no icon and no
        // exception.
        if (!SystemTray.isSupported()) {
            log.error("Suporte a icone da bandeja de sistema inexistente");
            return;
        }

        // Construção do menu popup
        final PopupMenu popup = new PopupMenu();

        popup.add(criarMenuStatus());
        popup.add(criarMenuConfiguracao());
        popup.add(criarMenuAjuda());
        popup.addSeparator();
        popup.add(criarMenuSair());

        final TrayIcon trayIcon = new TrayIcon(ImageIO.read(Bandeja.class.getResourceAsStream("/images/icone_16px.jpg")), LABEL_ICONE, popup);
        // Scales the 16-pixel image to whatever size the tray uses.
        trayIcon.setImageAutoSize(true);

        // Adiciona ícone
        final SystemTray tray = SystemTray.getSystemTray();
        try {
            tray.add(trayIcon);
            // The balloon appears only after the icon has been added successfully.
            trayIcon.displayMessage(LABEL_ICONE, "Versão: " + AssinadorProperties.ASSINADOR_VERSAO, TrayIcon.MessageType.INFO);

        } catch (AWTException e) {
            log.error("Erro ao carregar icone da bandeja", e);
        }
    }

    private MenuItem criarMenuSair() {
        final MenuItem menuSair = new MenuItem("Sair");

        menuSair.addActionListener(e -> {
            log.info("Encerrando Assinador...");
            // Stops the Spark server first, then ends the JVM with status 0.
            Spark.stop();
            System.exit(0);
        });

        return menuSair;
    }

    /**
     * Cria o menu de status
     * 
     * @return
     */
    private MenuItem criarMenuStatus() {
        final MenuItem menuStatus = new MenuItem("Status");

        final String url = AssinadorProperties.STATUS_URL;

        menuStatus.addActionListener(e -> SistemaOperacional.abrirUrl(url));

        return menuStatus;
    }

    /**
     * Cria o menu de Configuração
     * 
     * @return
     */
    private MenuItem criarMenuConfiguracao() {
        final MenuItem menuConfiguracao = new MenuItem("Configuração");

        menuConfiguracao.addActionListener(e -> configuracao.setVisible(true));

        return menuConfiguracao;
    }

    /**
     * Cria o menu de ajuda
     * 
     * @return
     */
    private MenuItem criarMenuAjuda() {
        final MenuItem menuAjuda = new MenuItem("Ajuda");

        menuAjuda.addActionListener(e -> {
            try {
                // A malformed URL or a failing browser launch is logged and otherwise ignored.
                Desktop.getDesktop().browse(new URI(AssinadorProperties.ASSINADOR_AJUDA_URL));

            } catch (URISyntaxException | IOException ex) {
                log.error("Erro ao abrir a url de ajuda: " + AssinadorProperties.ASSINADOR_AJUDA_URL, ex);
            }
        });

        return menuAjuda;
    }

}
