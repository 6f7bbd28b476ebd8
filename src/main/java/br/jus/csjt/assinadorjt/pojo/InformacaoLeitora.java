/*
 * Represents one PKCS#11 slot of a reader that a GerenciadorLeitora manages. It copies slot and
 * token details from the PKCS#11 info structures, lazily creates and registers a SunPKCS11
 * provider for the slot, and releases that provider on logout. The PIN state checks first ask the
 * manager to reload info for this slot, then test a bit in flags. Identity rests only on the
 * manager and the slot number, so token details, the provider and the certificates play no part in
 * equals or hashCode.
 */
package br.jus.csjt.assinadorjt.pojo;

import br.jus.csjt.assinadorjt.componente.GerenciadorLeitora;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;

import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.Collections;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.Functions;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class InformacaoLeitora {
	private static final Logger log = LoggerFactory.getLogger(InformacaoLeitora.class);
	
	private final transient GerenciadorLeitora gerenciadorLeitora;
	/**
	 * Created on the first getProvider call and cleared by logout, so a later getProvider builds
	 * or finds one again.
	 */
	private transient Provider provider;
	/**
	 * Must be set through setCertificados before getCertificados is called.
	 */
	private transient Map<String, Certificado> certificados;
	
	private boolean loggedOut = false;
	private final long slot;
	
	private String firmware;
	private long flags;
	private String versaoHardware;
	private String fabricante;
	private String descricaoSlot;
	private String nome;
	private String modelo;
	private String numeroSerial;
	private long tamanhoMinimoPin;
	private long tamanhoMaximoPin;
	
	public InformacaoLeitora(GerenciadorLeitora gerenciador, long slot) {
		this.gerenciadorLeitora = gerenciador;
		this.slot = slot;
	}
	
	public void add(CK_SLOT_INFO info) {
		// PKCS#11 text fields are fixed-length and blank-padded; nothing here trims them, so the
		// padding stays in the stored strings.
		descricaoSlot = new String(info.slotDescription);
	}
	
	/***
	 * Copiar informações do token para a InformacaoLeitora
	 * @param info
	 */
	public void add(CK_TOKEN_INFO info) {
		firmware = info.firmwareVersion.toString();
		// Kept as the raw bit mask; toString and the isPin checks decode it.
		flags = info.flags;
		versaoHardware = info.hardwareVersion.toString();
		fabricante = new String(info.manufacturerID);
		modelo = new String(info.model);
		numeroSerial = new String(info.serialNumber);
		tamanhoMinimoPin = info.ulMinPinLen;
		tamanhoMaximoPin = info.ulMaxPinLen;
		nome = new String(info.label);		
	} 
	
	@Override
	public String toString() {
		// flags is shown through the PKCS#11 wrapper's flag names rather than as a number.
		return "SlotInfo [firmware=" + firmware
				+ ", flags=" + Functions.tokenInfoFlagsToString(flags)
				+ ", versaoHardware=" + versaoHardware
				+ ", fabricante=" + fabricante
				+ ", descricaoSlot=" + descricaoSlot
				+ ", nome=" + nome
				+ ", modelo=" + modelo
				+ ", numeroSerial=" + numeroSerial
				+ ", tamanhoMinimoPin=" + tamanhoMinimoPin
				+ ", tamanhoMaximoPin=" + tamanhoMaximoPin + "]";
	}
	

	/***
	 * Devolve o GerenciadorLeitora associado
	 */
	public GerenciadorLeitora getGerenciadorLeitora() {
		return gerenciadorLeitora;
	}
	
	/***
	 * Devolve um Provider pra este slot, criando-o e registrando-o no sistema se necessário
	 * @throws ConfiguracaoLeitoraException 
	 */
	public Provider getProvider() throws ConfiguracaoLeitoraException {
		if (provider == null) {
			log.debug("Inicializar provider");
			// Example: manager provider name "Leitora" and slot 2 give "Leitora-slot-2". SunPKCS11
			// registers this as "SunPKCS11-Leitora-slot-2", the name looked up next.
			String nomeProviderPuro = gerenciadorLeitora.getNomeProvider() + "-slot-" + slot;
			String nomeProviderFinal = "SunPKCS11-" + nomeProviderPuro;
			log.debug("Procurar provider no sistema");
			// Reuses a provider that is already registered under that name, for example one
			// created by another instance for the same manager and slot.
			provider = Security.getProvider(nomeProviderFinal);
			if (provider == null) {
				// Backslashes become forward slashes and the path is quoted, so a Windows path or
				// a path with spaces is read as one library value.
				String escapedDriver = "\"" + gerenciadorLeitora.getDriver().replace("\\", "/") + "\"";
				log.debug("Criar provider novo: " + nomeProviderPuro + ", " + escapedDriver + ", " + slot);
				String providerConfig = "name=" + nomeProviderPuro + "\n"
						+ "library=" + escapedDriver + "\n"
						+ "slot=" + slot + "\n";
				try {
					log.debug("Criar instância");
					// The "--" prefix makes configure treat the text as inline configuration
					// rather than as a file name.
					provider = Security.getProvider("SunPKCS11").configure("--" + providerConfig);
					// A provider without a PKCS11 KeyStore service is dropped and never
					// registered, so the next call starts over.
					if (provider.getService("KeyStore", "PKCS11") != null) {
						log.debug("Inserir provider no sistema");
						Security.addProvider(provider);	
					} else {
						provider = null;
						throw new ConfiguracaoLeitoraException("Nenhum serviço disponível. Provavelmente token de segurança não está inserido.");
					}
					
				} catch (ProviderException e) {
					log.error("Erro ao montar o provider", e);
					throw new ConfiguracaoLeitoraException("Falha ao carregar provider [nome=" + nomeProviderFinal + ", driver=" + gerenciadorLeitora.getDriver() +", slot=" + slot + ": " + (e.getCause() != null ? e.getCause() : e).getMessage(), e);
				} 
			}
		}
		return provider;
	}
	
	public String getFirmware() {
		return firmware;
	}
	
	public long getFlags() {
		return flags;
	}
	
	public String getVersaoHardware() {
		return versaoHardware;
	}
	
	public String getFabricante() {
		return fabricante;
	}
	
	public String getDescricaoSlot() {
		return descricaoSlot;
	}
	
	public String getNumeroSerial() {
		return numeroSerial;
	}
	
	public String getNome() {
		return nome;
	}
	
	public String getModelo() {
		return modelo;
	}
	
	public long getTamanhoMinimoPin() {
		return tamanhoMinimoPin;
	}
	
	public long getTamanhoMaximoPin() {
		return tamanhoMaximoPin;
	}

	public long getSlot() {
		return slot;
	}

	/**
	 * A read-only view over the map given to setCertificados; if none was set, this throws
	 * NullPointerException.
	 */
	public Map<String, Certificado> getCertificados() {
		return Collections.unmodifiableMap(certificados);
	}
	

	public void setCertificados(Map<String, Certificado> valor) {
		certificados = valor;
	}
	
	/**
	 * PIN validation is handed to the manager for this reader.
	 */
	public boolean validarPin(char[] pin) throws ConfiguracaoLeitoraException {
		return gerenciadorLeitora.validarPin(this, pin);
	}
	
	/**
	 * Reloads info through the manager for this slot, then tests the bit in flags; if the reload
	 * fails, it is logged and the flag counts as not set.
	 */
	private boolean testarFlags(long flag) {
		try {
			gerenciadorLeitora.recarregarInfo(this, this.slot);
			return (flags & flag) != 0;
		} catch (ConfiguracaoLeitoraException e) {
			log.error("Erro ao carregar informações da leitora", e);
			return false;
		}
	}
	
	/**
	 * Each of these three checks triggers its own reload, so calling all three reads the token
	 * three times.
	 */
	public boolean isPinCountLow() {
		return testarFlags(PKCS11Constants.CKF_USER_PIN_COUNT_LOW);
	}
	
	public boolean isPinFinalTry() {
		return testarFlags(PKCS11Constants.CKF_USER_PIN_FINAL_TRY);	
	}
	
	public boolean isPinLocked() {
		return testarFlags(PKCS11Constants.CKF_USER_PIN_LOCKED);	
	}
	
	/**
	 * Acts only while a provider is held. It logs the session out, unregisters the provider by
	 * name and clears the field, so the next getProvider rebuilds it. A LoginException leaves the
	 * provider held and registered, and loggedOut unchanged.
	 */
	public void logout() throws ConfiguracaoLeitoraException {
		log.trace("Entrou em logout");
		try {
			if (this.provider != null) {
				log.debug("Liberar o provider");
				((SunPKCS11) provider).logout();
				Security.removeProvider(provider.getName());
				loggedOut = true;
				provider = null;
			}	
		} catch (LoginException e) {
			throw new ConfiguracaoLeitoraException("Erro ao fazer logout do token", e);
		}
		
	}

	/**
	 * Two instances are equal when their managers are equal and their slot numbers match. canEqual
	 * lets a subclass that overrides it refuse equality in both directions.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof InformacaoLeitora)) {
			return false;
		}
		InformacaoLeitora other = (InformacaoLeitora) o;
		if (!other.canEqual(this)) {
			return false;
		}
		if (gerenciadorLeitora == null ? other.gerenciadorLeitora != null
				: !gerenciadorLeitora.equals(other.gerenciadorLeitora)) {
			return false;
		}
		return slot == other.slot;
	}

	protected boolean canEqual(Object other) {
		return other instanceof InformacaoLeitora;
	}

	/**
	 * Uses the same two fields as equals, with 43 for a null manager and the long slot folded to
	 * an int by XOR of its halves; e.g. slot 5 contributes 5.
	 */
	@Override
	public int hashCode() {
		int result = 1;
		result = result * 59 + (gerenciadorLeitora == null ? 43 : gerenciadorLeitora.hashCode());
		result = result * 59 + (int) (slot >>> 32 ^ slot);
		return result;
	}

	/**
	 * Becomes true once logout has released a provider and is never reset, even after getProvider
	 * creates a new provider.
	 */
	public boolean isLoggedOut() {
		return loggedOut;
	}
	

}
