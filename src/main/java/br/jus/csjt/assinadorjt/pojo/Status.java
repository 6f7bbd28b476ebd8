/*
 * Mutable snapshot of the application's state for display. It holds the version and build date,
 * the OS and Java runtime, the configuration directory, the selected reader, the chosen
 * certificate's issuer, subject and validity as text, and a token error message. Each field starts
 * null and is filled through setters, with no checks, copying or derivation.
 */
package br.jus.csjt.assinadorjt.pojo;

public class Status {

	private String versao;
	/**
	 * Kept as plain text; no date format is enforced or parsed here.
	 */
	private String dataCompilacao;
	private String sistemaOperacional;
	private String javaVM;
	private String javaVersao;
	private String diretorioConfiguracao;
	/**
	 * Holds a reference to the live reader object rather than a copy, so later changes to that
	 * reader, such as a logout, show through here.
	 */
	private InformacaoLeitora informacaoLeitora;
	private String certificadoEmitidoPor;
	private String certificadoEmitidoPara;
	/**
	 * The validity fields are preformatted strings, such as the "dd/MM/yyyy HH:mm:ss" text that
	 * Certificado builds; nothing here parses or checks them.
	 */
	private String certificadoValidoDe;
	private String certificadoValidoAte;
	/**
	 * Free text that stays null unless a caller sets it; no other field is updated together with
	 * it.
	 */
	private String mensagemErroToken;
	
	public String getVersao() {
		return versao;
	}
	public String getDataCompilacao() {
		return dataCompilacao;
	}
	public String getSistemaOperacional() {
		return sistemaOperacional;
	}
	public String getJavaVM() {
		return javaVM;
	}
	public String getJavaVersao() {
		return javaVersao;
	}
	public String getDiretorioConfiguracao() {
		return diretorioConfiguracao;
	}
	public InformacaoLeitora getInformacaoLeitora() {
		return informacaoLeitora;
	}
	public String getCertificadoEmitidoPor() {
		return certificadoEmitidoPor;
	}
	public String getCertificadoEmitidoPara() {
		return certificadoEmitidoPara;
	}
	public String getCertificadoValidoDe() {
		return certificadoValidoDe;
	}
	public String getCertificadoValidoAte() {
		return certificadoValidoAte;
	}
	public String getMensagemErroToken() {
		return mensagemErroToken;
	}
	public void setVersao(String versao) {
		this.versao = versao;
	}
	public void setDataCompilacao(String dataCompilacao) {
		this.dataCompilacao = dataCompilacao;
	}
	public void setSistemaOperacional(String sistemaOperacional) {
		this.sistemaOperacional = sistemaOperacional;
	}
	public void setJavaVM(String javaVM) {
		this.javaVM = javaVM;
	}
	public void setJavaVersao(String javaVersao) {
		this.javaVersao = javaVersao;
	}
	public void setDiretorioConfiguracao(String diretorioConfiguracao) {
		this.diretorioConfiguracao = diretorioConfiguracao;
	}
	public void setInformacaoLeitora(InformacaoLeitora informacaoLeitora) {
		this.informacaoLeitora = informacaoLeitora;
	}
	public void setCertificadoEmitidoPor(String certificadoEmitidoPor) {
		this.certificadoEmitidoPor = certificadoEmitidoPor;
	}
	public void setCertificadoEmitidoPara(String certificadoEmitidoPara) {
		this.certificadoEmitidoPara = certificadoEmitidoPara;
	}
	public void setCertificadoValidoDe(String certificadoValidoDe) {
		this.certificadoValidoDe = certificadoValidoDe;
	}
	public void setCertificadoValidoAte(String certificadoValidoAte) {
		this.certificadoValidoAte = certificadoValidoAte;
	}
	public void setMensagemErroToken(String mensagemErroToken) {
		this.mensagemErroToken = mensagemErroToken;
	}	
}
