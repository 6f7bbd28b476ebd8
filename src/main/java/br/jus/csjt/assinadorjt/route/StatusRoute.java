/*
 * Builds a Status snapshot of the running signer: build metadata, operating system, Java runtime
 * and the details of the certificate currently obtained from the keystore.
 */
package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.componente.AssinadorProperties;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.SistemaOperacional;
import br.jus.csjt.assinadorjt.pojo.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

public class StatusRoute extends AbstractRoute {

	private static final Logger log = LoggerFactory.getLogger(StatusRoute.class);

	public StatusRoute(MimeType contentTypeResponse) {
		// Passing true marks the body as optional, so an empty request is accepted; the body is
		// then ignored.
		super(contentTypeResponse, true);
	}

	@Override
	public Object executar(String body, Response response) throws AssinadorException {
		log.info("Obtendo informacoes do status do sistema.");
		Status status = new Status();
		status.setVersao(AssinadorProperties.ASSINADOR_VERSAO);
		status.setDataCompilacao(AssinadorProperties.ASSINADOR_DATA_COMPILACAO);		
		status.setDiretorioConfiguracao(AssinadorProperties.ASSINADOR_DIR);
		// The OS label is the system name, a space, then "64-bit" or "32-bit".
		String arquitetura = SistemaOperacional.is64Bit() ? "64-bit" : "32-bit";
		status.setSistemaOperacional(SistemaOperacional.getNomeSO() + " " + arquitetura);
		status.setJavaVM(System.getProperty("java.vm.name"));
		status.setJavaVersao(System.getProperty("java.runtime.version"));
		
		// Certificate fields are filled last; if the certificate cannot be obtained or read, the
		// fields already set are discarded and the request fails with the wrapped message.
		try (Certificado certificado = this.gerenciadorKeystore.obterCertificado()) {
			status.setCertificadoEmitidoPor(certificado.getEmitidoPor());
			status.setCertificadoEmitidoPara(certificado.getEmitidoPara());
			status.setCertificadoValidoDe(certificado.getValidoDe());
			status.setCertificadoValidoAte(certificado.getValidoAte());
			status.setInformacaoLeitora(certificado.getLeitora());
		} catch (Exception e) {
			throw new AssinadorException("Erro ao montar resultado: " + e.getMessage(), e);
		}
        return status;
	}

}
