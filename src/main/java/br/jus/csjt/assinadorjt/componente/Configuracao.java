/*
 * Swing window where the user edits three stored settings: whether to use an A1 certificate file,
 * the path of that .pfx file, and when to ask for the PIN. Construction fills every control from
 * UsuarioProperties, but later shows refresh only the file path and its label. The field local
 * holds the full path and is shared by the file-chooser button, the label and the Ok handler. Ok
 * writes the values through UsuarioProperties.gravar and hides the window, while Cancel only hides
 * it.
 */
package br.jus.csjt.assinadorjt.componente;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuracao extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(Configuracao.class);

    private static final long serialVersionUID = 1L;

    private JCheckBox certificadoA1;
    /**
     * Full path of the chosen file, or null when none is stored or picked; obterNomeSemDiretorio
     * derives the label text from it.
     */
    private String local = null;
    private int retornoFileChooser;
    private JLabel localA1 = new JLabel();
    JLabel solicitarPin = new JLabel("Solicitar PIN:");
    /**
     * The Ok handler stores the chosen text itself, and iniciarComboBoxSolicitarPin selects by
     * that same text. A stored value that matches no entry leaves the first entry, "Sempre",
     * selected, since a non-editable JComboBox ignores items it does not hold.
     */
    private String[] listaSolicitacao = { "Sempre", "Apenas confirmação", "Sem confirmação" };
    private JComboBox<String> quandoSolicitarPin = new JComboBox<String>(listaSolicitacao);

    protected final GerenciadorKeystore gerenciadorKeystore = GerenciadorKeystore.getInstance();

    public Configuracao() {
        initComponents();
    }

    private void initComponents() {

        JPanel painel = new JPanel();
        JFileChooser selecionadorDeArquivo = new JFileChooser();
        JButton botaoSelecionarArquivo = new JButton("Localizar certificado");
        JButton botaoOk = new JButton("Ok");
        JButton botaoCancelar = new JButton("Cancelar");
        JLabel nomeDoArquivo = new JLabel("Arquivo:");
        certificadoA1 = new JCheckBox("Utilizar certificado A1");
        TitledBorder title = BorderFactory.createTitledBorder("Configurações");

        // Define local e tamanho da tela
        painel.setBorder(title);
        setTitle("Configurações");
        setSize(450, 150);
        // Centering on the screen uses the current size, so this call has to come after setSize.
        setLocationRelativeTo(null);

        ImageIcon icone = new ImageIcon(Configuracao.class.getResource("/images/icone.jpg"));
        setIconImage(icone.getImage());

        // inicia componentes
        this.iniciarLabelLocalA1();
        this.iniciarCheckBoxCertificadoA1();
        this.iniciarComboBoxSolicitarPin();

        // funcionalidade dos botões
        tratarEventosDosBotoes(selecionadorDeArquivo, botaoSelecionarArquivo, botaoOk, botaoCancelar);

        JPanel botoes = montarPainelDosBotoes(botaoOk, botaoCancelar);
        montarPainelCertificadoA1(painel, botaoSelecionarArquivo, nomeDoArquivo, localA1, botoes);
        add(painel);
    }

    private void iniciarLabelLocalA1() {
        localA1.setText(iniciarNomeDoArquivo());
        // On each show the stored path is re-read into local, which discards a file picked before
        // a Cancel. The checkbox and combo box are not refreshed and keep their last on-screen
        // state.
        this.addComponentListener(new ComponentListener() {

            @Override
            public void componentResized(ComponentEvent e) {
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
                localA1.setText(iniciarNomeDoArquivo());
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }

        });
    }

    /**
     * Obtém o nome do arquivo selecionado
     * 
     * @return
     */
    private String iniciarNomeDoArquivo() {
        this.local = UsuarioProperties.get("local.certificado.a1");
        return obterNomeSemDiretorio();
    }

    private String obterNomeSemDiretorio() {
        if (this.local != null) {
            // Keeps the text after the last system file separator. With "/" as separator,
            // "/home/u/cert.pfx" has its last "/" at index 7, giving "cert.pfx". A path without a
            // separator gives -1 + 1 = 0 and is returned whole.
            return this.local.substring(this.local.lastIndexOf(System.getProperty("file.separator")) + 1, this.local.length());
        }
        // A null here makes the label show no text.
        return null;
    }

    private void iniciarCheckBoxCertificadoA1() {
        String isCertificadoA1 = UsuarioProperties.get("usar.certificado.a1");

        // Only a stored "true", in any letter case, selects the box; a missing or any other value
        // clears it.
        if (isCertificadoA1 != null && Boolean.valueOf(isCertificadoA1)) {
            certificadoA1.setSelected(true);
        } else {
            certificadoA1.setSelected(false);
        }
    }

    private void iniciarComboBoxSolicitarPin() {
        String opcao = UsuarioProperties.get("quando.solicitar.pin.default");
        
        // With no stored choice, the middle option is preselected.
        if (opcao == null) {
            this.quandoSolicitarPin.setSelectedItem("Apenas confirmação");
        } else {
            this.quandoSolicitarPin.setSelectedItem(opcao);
        }
    }

    private void tratarEventosDosBotoes(JFileChooser selecionadorDeArquivo, JButton botaoSelecionarArquivo, JButton botaoOk, JButton botaoCancelar) {
        // evento de clique do botão selecionar arquivo
        botaoSelecionarArquivo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The filter is set again on each click. It lists .pfx files, and directories stay
                // visible for navigation.
                FileFilter filter = new FileNameExtensionFilter("Certificado A1 (.pfx)", "pfx");
                selecionadorDeArquivo.setFileFilter(filter);
                retornoFileChooser = selecionadorDeArquivo.showOpenDialog(null);
                // On cancel or error, local and the label stay unchanged, and nothing is written
                // until Ok.
                if (retornoFileChooser == JFileChooser.APPROVE_OPTION) {
                    File file = selecionadorDeArquivo.getSelectedFile();
                    local = file.getAbsolutePath();
                    localA1.setText(obterNomeSemDiretorio());
                }
            }
        });

        // evento de clique do botão ok
        botaoOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if (certificadoA1.isSelected()) {
                        UsuarioProperties.gravar("usar.certificado.a1", "true");
                        // When the box is ticked but no path is known, the chooser opens again.
                        // selecionarCertificadoA1 writes the chosen path itself and does not set
                        // local, so the check below writes nothing more and the label keeps its
                        // old text until the next show.
                        if (local == null) {
                            selecionarCertificadoA1(selecionadorDeArquivo);
                        }
                    } else {
                        UsuarioProperties.gravar("usar.certificado.a1", "false");
                    }
                    // The path is saved even when the box is unticked, so it is kept for a later
                    // switch back.
                    if (local != null) {
                        UsuarioProperties.gravar("local.certificado.a1", local);
                    }
                    
                    UsuarioProperties.gravar("quando.solicitar.pin.default", quandoSolicitarPin.getSelectedItem().toString());
                    
                    // Reached only when every write has succeeded. An IOException leaves the
                    // window open, keeps any keys already written, and is only logged.
                    setVisible(false);
                } catch (IOException e1) {
                    log.info("Erro ao gravar a opção de utilização por certificado A1.");
                }
            }
        });

        // evento de clique do botão cancelar
        botaoCancelar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Writes nothing; the file name is read again from storage on the next show.
                setVisible(false);
            }
        });
    }

    /**
     * Two columns of fixed preferred width (labels 200 pixels, controls 200 or 300 pixels) over
     * four rows: the PIN option, the certificate checkbox with its button, the file name, and the
     * buttons panel.
     */
    private void montarPainelCertificadoA1(JPanel painel, JButton botaoSelecionarArquivo, JLabel labelNomeDoArquivo, JLabel labelLocalA1, JPanel botoes) {
        GroupLayout layout = new GroupLayout(painel);
        painel.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(solicitarPin, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                        .addComponent(certificadoA1, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                        .addComponent(labelNomeDoArquivo))
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING) 
                        .addComponent(quandoSolicitarPin, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                        .addComponent(botaoSelecionarArquivo, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                        .addComponent(labelLocalA1, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                        .addComponent(botoes, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE))
                    )
                );

        // The 50-pixel gap shares the last row's parallel group with the buttons panel, so that
        // row is at least 50 pixels tall.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(solicitarPin)
                        .addComponent(quandoSolicitarPin))
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(certificadoA1)
                        .addComponent(botaoSelecionarArquivo))
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(labelNomeDoArquivo)
                        .addComponent(labelLocalA1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addGap(50)
                        .addComponent(botoes))
                    )
                );
    }

    /**
     * Places Ok and Cancel side by side, each 100 by 30 pixels.
     */
    private JPanel montarPainelDosBotoes(JButton botaoOk, JButton botaoCancelar) {
        JPanel botoes = new JPanel();
        GroupLayout layoutBotoes = new GroupLayout(botoes);
        
        botoes.setLayout(layoutBotoes);
        layoutBotoes.setHorizontalGroup(layoutBotoes.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layoutBotoes.createSequentialGroup()
                    .addGroup(layoutBotoes.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(botaoOk, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layoutBotoes.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(botaoCancelar, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                    )
                );

        layoutBotoes.setVerticalGroup(layoutBotoes.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addGroup(layoutBotoes.createSequentialGroup()
                    .addGroup(layoutBotoes.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(botaoOk, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addComponent(botaoCancelar, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                    )
                );
        
        return botoes;
    }

    /**
     * Parented to this window, unlike the button's dialog. On approval the path goes straight to
     * storage without changing local or the label, and a write failure is only logged.
     */
    private void selecionarCertificadoA1(JFileChooser fc) {
        FileFilter filter = new FileNameExtensionFilter("Certificado A1 (.pfx)", "pfx");
        
        fc.setFileFilter(filter);
        
        retornoFileChooser = fc.showOpenDialog(this);
        
        if (retornoFileChooser == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            String caminho = file.getAbsolutePath();
            try {
                UsuarioProperties.gravar("local.certificado.a1", caminho);
            } catch (IOException e1) {
                log.info("Erro ao gravar local do certificado A1.");
            }
        }
    }
}
