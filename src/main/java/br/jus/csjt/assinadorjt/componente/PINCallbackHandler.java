/*
 * Answers PasswordCallback requests by showing a Swing PIN dialog and putting the typed PIN into
 * the callback; other callback types are skipped. handle passes each PasswordCallback to
 * processarPIN, which clears the old value, asks through solicitarPIN, and then throws on cancel,
 * asks again on an empty PIN the user agrees to retype, or stores the PIN. solicitarPIN builds the
 * dialog either for one named A1 certificate or for the certificate map with a preselected alias,
 * and shows it on the monitor under the mouse. On OK it saves the alias picked in the dialog,
 * which getAliasSelecionado returns.
 */
package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.exception.AcaoCanceladaUsuarioException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PINCallbackHandler implements CallbackHandler {
    private static final Logger log = LoggerFactory.getLogger(PINCallbackHandler.class);

    private Map<String, Certificado> certificados;
    private String aliasSelecionado;
    private String nomeDoCertificadoA1;

    public PINCallbackHandler(final Map<String, Certificado> certificados, final String aliasSelecionado) {
        this.certificados = certificados;

        // Keeps the requested alias only if it is a key of the map; otherwise falls back to the
        // first key in the map's iteration order, or null when the map is empty. With keys {a, b}
        // and a request for "c", the result is whichever key the map yields first.
        this.aliasSelecionado = certificados.keySet().stream().filter(v -> v.equals(aliasSelecionado)).findFirst()
                .orElseGet(() -> certificados.keySet().stream().findFirst().orElse(null));
    }

    /**
     * In this mode certificados stays null, so solicitarPIN always builds the single-certificate
     * dialog.
     */
    public PINCallbackHandler(final String nomeDoCertificadoA1) {
        this.nomeDoCertificadoA1 = nomeDoCertificadoA1;
    }

    @Override
    public void handle(final Callback[] callbacks) throws IOException {

        for (final Callback callback : callbacks) {

            if (callback instanceof PasswordCallback) {
                processarPIN((PasswordCallback) callback);
            }
        }
    }

    private void processarPIN(final PasswordCallback callback) throws AcaoCanceladaUsuarioException {
        // Limpa a senha do token caso tenha alguma.
        callback.clearPassword();

        // Solicita a senha ao usuário.
        char[] pin = solicitarPIN();

        if (pin == null) {
            log.info("Usuario cancelou digitacao do PIN.");
            throw new AcaoCanceladaUsuarioException();
        } else if (pin.length == 0) {
            // If the user agrees to retry, the recursive call asks again and handles the callback
            // itself, so this call returns at once. If the user declines, the empty array falls
            // through and is still set as the password.
            boolean usuarioAceitouDigitarPinNovamente = informarUsuarioPinObrigatorio();
            if (usuarioAceitouDigitarPinNovamente) {
                processarPIN(callback);
                return;
            }
        }

        callback.setPassword(pin);
    }

    public char[] solicitarPIN() {
        SolicitarPinDialog popupDeSolicitacaoDoPin;
        if (nomeDoCertificadoA1 != null) {
            popupDeSolicitacaoDoPin = new SolicitarPinDialog(nomeDoCertificadoA1);
        } else {
            popupDeSolicitacaoDoPin = new SolicitarPinDialog(certificados, aliasSelecionado);
        }
        final JFrame quadro = new JFrame();

        quadro.setAlwaysOnTop(true);

        final ImageIcon icone = new ImageIcon(PINCallbackHandler.class.getResource("/images/icone.jpg"));
        quadro.setIconImage(icone.getImage());

        JOptionPane painel = verificarEmQualMonitorDeveAparecer(popupDeSolicitacaoDoPin, quadro);
        // The frame only serves as an always-on-top owner carrying the icon, and it is disposed
        // once the dialog has closed.
        quadro.dispose();

        // Fechar a janela deixa o valor nulo ou não inicializado; tratado como cancelamento.
        final Object resposta = painel.getValue();

        // Only an Integer equal to OK_OPTION counts as confirmation. Cancel or closing the window
        // returns null, which processarPIN turns into AcaoCanceladaUsuarioException.
        if (resposta instanceof Integer && (Integer) resposta == JOptionPane.OK_OPTION) {
            aliasSelecionado = popupDeSolicitacaoDoPin.getAliasSelecionado();
            return popupDeSolicitacaoDoPin.getPIN();
        } else {
            return null;
        }
    }

    private JOptionPane verificarEmQualMonitorDeveAparecer(SolicitarPinDialog popupDeSolicitacaoDoPin, JFrame quadro) {
        JOptionPane painel = new JOptionPane(popupDeSolicitacaoDoPin, JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION) {

            @Override
            public void selectInitialValue() {
                // Gives the initial focus to the component returned by atribuiFoco, so the user
                // can type at once.
                popupDeSolicitacaoDoPin.atribuiFoco().requestFocusInWindow();
            }
        };

        final JDialog caixaDeDialogo = painel.createDialog(quadro, AssinadorProperties.ASSINADOR_NOME_LONG);

        Util.posicionaDialogoNoMonitorDoMouse(caixaDeDialogo);

        // The dialog from createDialog is modal, so this call blocks until it closes and the
        // pane's value is set when it returns.
        caixaDeDialogo.setVisible(true);

        return painel;
    }

    private boolean informarUsuarioPinObrigatorio() {
        JLabel label = new JLabel("A digitação do PIN é obrigatória. Deseja tentar digitar novamente?");
        int resposta = JOptionPane.showConfirmDialog(null, label, "Erro", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.ERROR_MESSAGE);
        return resposta == JOptionPane.OK_OPTION;
    }

    public String getAliasSelecionado() {
        return aliasSelecionado;
    }
}
