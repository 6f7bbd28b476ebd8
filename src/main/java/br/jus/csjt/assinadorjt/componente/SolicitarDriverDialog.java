/*
 * Builds a panel that tells the user no known smartcard reader driver was found and lets them pick
 * the driver file by hand. The constructor creates the read-only path field, a button wired to a
 * file chooser and an explanatory label, then lays them out. When the user approves a file in the
 * chooser, its absolute path is written into the field. A caller reads that choice back through
 * getCaminhoDriver.
 */
package br.jus.csjt.assinadorjt.componente;

import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolicitarDriverDialog extends JPanel {

	private static final Logger log = LoggerFactory.getLogger(SolicitarDriverDialog.class);

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the chosen path and is not editable, so its text changes only through the chooser. It
	 * is created first because both the button listener and the layout refer to it.
	 */
	private JTextField textFieldArquivo;

	/**
	 * Create the panel.
	 */
	public SolicitarDriverDialog() {
		log.info("Abrindo tela informativa de ausencia de driver.");

		textFieldArquivo = new JTextField();
		textFieldArquivo.setEditable(false);

		JButton botaoSelecionarArquivo = criarBotao();

		criarSelecionadorDeArquivo(botaoSelecionarArquivo);

		JLabel label = criarLabelDaJanela();

		criarGroupLayout(label, botaoSelecionarArquivo);
	}

	private JButton criarBotao() {
		JButton botaoSelecionarArquivo = new JButton("Selecionar...");
		// Derives a plain-style copy of the current font, whatever weight the look and feel gives
		// buttons.
		botaoSelecionarArquivo.setFont(botaoSelecionarArquivo.getFont().deriveFont(Font.PLAIN));
		return botaoSelecionarArquivo;
	}

	private JLabel criarLabelDaJanela() {
		JLabel label = new JLabel("<html>Nenhum driver de leitora de smartcards conhecido foi"
				+ " encontrado em sua máquina.<br/><br/>Selecione o arquivo que"
				+ " representa o driver da leitora de cartões instalado:</html>");
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setFont(label.getFont().deriveFont(Font.PLAIN));
		return label;
	}

	private void criarGroupLayout(JLabel label, JButton botaoSelecionarArquivo) {
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);

		// Horizontally the label fills one column, preferring 540 pixels with no upper limit,
		// while the path field and button share a row separated by the related-components gap.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(label, GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup().addComponent(textFieldArquivo)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(botaoSelecionarArquivo)))
						.addContainerGap()));
		// The non-resizable parallel group (false) keeps the field and the button at the same
		// height, with the button preferring 31 pixels; the bottom gap prefers 40 and grows to
		// absorb extra height.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addComponent(botaoSelecionarArquivo, GroupLayout.DEFAULT_SIZE, 31, Short.MAX_VALUE)
								.addComponent(textFieldArquivo))
						.addContainerGap(40, Short.MAX_VALUE)));
	}

	/**
	 * @param  botaoSelecionarArquivo botão que dispara a ação para selecionar um arquivo do computador.
	 */
	private void criarSelecionadorDeArquivo(JButton botaoSelecionarArquivo) {

		// One chooser is built here and reused by every click, so it reopens in the folder it last
		// showed; folders cannot be chosen.
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Selecionar driver");
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		botaoSelecionarArquivo.addActionListener(listener -> {
			int acaoUsuario = fileChooser.showDialog(SolicitarDriverDialog.this, "Selecionar");
			// Cancelling or closing the chooser leaves any earlier path in the field unchanged.
			if (acaoUsuario == JFileChooser.APPROVE_OPTION) {
				String caminhoDriver = fileChooser.getSelectedFile().getAbsolutePath();
				log.info("Driver selecionado: " + caminhoDriver);
				textFieldArquivo.setText(caminhoDriver);
			}
		});
	}

	/**
	 * Empty until the user approves a file.
	 */
	public String getCaminhoDriver() {
		return textFieldArquivo.getText();
	}
}
