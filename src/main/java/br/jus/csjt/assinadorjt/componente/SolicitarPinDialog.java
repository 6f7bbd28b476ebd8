/*
 * Builds a panel that asks for a smartcard PIN and shows either one fixed certificate name or a
 * combo box of certificates keyed by alias. In combo mode the model routes selections through
 * setAliasSelecionado, which fires an aliasSelecionado property change. The inner listener reacts
 * by showing a coloured warning for the reader's PIN state and by enabling or disabling the PIN
 * field. The selected alias lives only in the panel's own field, which the model reads back as its
 * selected item. Callers read results through getPIN and getAliasSelecionado and ask atribuiFoco
 * where focus should start.
 */
package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.InformacaoLeitora;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.ListCellRenderer;

public class SolicitarPinDialog extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the single-name constructor; when null the panel is in combo mode and
	 * certificados is expected to hold the choices.
	 */
	private final String nomeCertificado;
	private final Map<String, Certificado> certificados;
	private JComboBox<String> comboCertificados;
	private JPasswordField textPin;
	private JLabel lblAviso;
	private String aliasSelecionado = null;
	private MyPropertyChangeListener pcl = new MyPropertyChangeListener();

	/**
	 * Creates new form SolicitarPinDialog
	 */
	public SolicitarPinDialog(Map<String, Certificado> certificados, String aliasSelecionado) {
		this.nomeCertificado = null;
		this.certificados = certificados;
		initComponents(aliasSelecionado);
	}

	public SolicitarPinDialog(String nomeCertificado) {
		this.nomeCertificado = nomeCertificado;
		this.certificados = null;
		initComponents(null);
	}

	/**
	 * Reads the outer aliasSelecionado field rather than the event values, which match because the
	 * setter assigns the field before firing.
	 */
	private class MyPropertyChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("aliasSelecionado".equals(evt.getPropertyName())) {
				// Resets the label and PIN field first, so moving to a certificate with no problem
				// clears an earlier warning.
				lblAviso.setOpaque(false);
				lblAviso.setText("");
				textPin.setEnabled(true);
				if (certificados != null) {
					Certificado cert = certificados.get(aliasSelecionado);
					if (cert != null && cert.getLeitora() != null) {
						InformacaoLeitora leitora = cert.getLeitora();
						// Only the first matching state is shown, checked in the order locked,
						// final try, low count; only a locked device disables PIN entry.
						if (leitora.isPinLocked()) {
							lblAviso.setOpaque(true);
							lblAviso.setBackground(Color.BLACK);
							lblAviso.setForeground(Color.WHITE);
							lblAviso.setText("<html><b>O dispositivo está bloqueado</b></html>");
							textPin.setEnabled(false);
						} else if (leitora.isPinFinalTry()) {
							lblAviso.setOpaque(true);
							lblAviso.setBackground(Color.RED);
							lblAviso.setForeground(Color.WHITE);
							lblAviso.setText("<html><b>Só resta UMA tentativa</b></html>");
						} else if (leitora.isPinCountLow()) {
							lblAviso.setOpaque(true);
							lblAviso.setBackground(Color.YELLOW);
							lblAviso.setForeground(Color.BLACK);
							lblAviso.setText("O PIN foi digitado errado");
						}
					}
				}
			}
		}
	}

	private void initComponents(String aliasSelecionado) {

		this.addPropertyChangeListener(pcl);
		this.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 10, 10);

		c.gridx = 0;
		c.gridy = 0;
		JLabel labelCertificado = new JLabel();
		labelCertificado.setText("Certificado:");
		this.add(labelCertificado, c);

		c.gridx = 1;
		c.gridy = 0;
		if (nomeCertificado != null) {
			JLabel labelNome = new JLabel();
			labelNome.setText(nomeCertificado);
			labelNome.setFont(labelNome.getFont().deriveFont(Font.PLAIN));
			this.add(labelNome, c);
		} else {
			comboCertificados = new JComboBox<String>();
			comboCertificados.setEditable(false);
			comboCertificados.setModel(criaModel());
			comboCertificados.setRenderer(criaRenderer());
			this.add(comboCertificados, c);
		}

		c.gridx = 0;
		c.gridy = 2;
		// The warning row spans both columns; gridwidth goes back to 1 below so the PIN label and
		// field take one column each.
		c.gridwidth = 2;
		this.lblAviso = new JLabel("", JLabel.CENTER);
		this.add(lblAviso, c);

		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		JLabel labelIntroduzirPin = new JLabel();
		labelIntroduzirPin.setText("Introduzir PIN:");
		this.add(labelIntroduzirPin, c);

		c.gridx = 1;
		c.gridy = 3;
		textPin = new JPasswordField();
		this.add(textPin, c);

		if (nomeCertificado == null) {
			// Runs last, after lblAviso and textPin exist, because the listener registered above
			// uses both; it applies the warnings for the initial alias.
			setAliasSelecionado(aliasSelecionado);
		}
	}

	private ComboBoxModel<String> criaModel() {
		return new DefaultComboBoxModel<String>() {
			@Override
			public void setSelectedItem(Object anObject) {
				// Every choice made in the list passes through the panel's setter, so the warning
				// logic follows it.
				setAliasSelecionado((String) anObject);
			}

			@Override
			public Object getSelectedItem() {
				return aliasSelecionado;
			}

			@Override
			public int getSize() {
				return certificados.keySet().size();
			}

			@Override
			public String getElementAt(int index) {
				// Walks the key set from its start on each call, so list order is the map's
				// iteration order; with keys iterated a, b, c, index 2 skips a and b and returns
				// c.
				return certificados.keySet().stream().skip(index).findFirst().get();
			}
		};
	}

	private ListCellRenderer criaRenderer() {
		return new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Object display = value;
				// Shows the common name and expiry instead of the raw alias; a null value or an
				// alias missing from the map reaches the default renderer unchanged.
				if (value != null) {
					String alias = (String) value;
					Certificado cert = certificados.get(alias);
					if (cert != null) {
						display = String.format("%s, valido até %s", cert.getCommonName(), cert.getValidoAte());
					}
				}

				return super.getListCellRendererComponent(list, display, index, isSelected, cellHasFocus);
			}
		};
	}

	public char[] getPIN() {
		return textPin.getPassword();
	}

	public String getAliasSelecionado() {
		return aliasSelecionado;
	}

	public void setAliasSelecionado(String aliasSelecionado) {
		String old = this.aliasSelecionado;
		this.aliasSelecionado = aliasSelecionado;
		// No event is sent when old and new are equal and non-null, so picking the same alias
		// again does not rerun the warning logic.
		firePropertyChange("aliasSelecionado", old, this.aliasSelecionado);
	}

	public Component atribuiFoco() {
		// Three certificates with no alias chosen returns the combo; a single certificate, a
		// chosen alias or the single-name mode returns the PIN field.
		if (aliasSelecionado == null && comboCertificados != null && certificados.size() > 1) {
			return comboCertificados;
		} else {
			return textPin;
		}
	}

}
