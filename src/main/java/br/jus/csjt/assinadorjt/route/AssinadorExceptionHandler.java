package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.exception.AssinadorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.ExceptionHandler;
import spark.Request;
import spark.Response;

/**
 * Responde a página que chamou a rota com o motivo da falha. As rotas embrulham as falhas da
 * assinatura numa AssinadorException própria, então a mensagem enviada é a da AssinadorException
 * mais interna da cadeia de causas (ex.: "Ação cancelada pelo usuário").
 */
public class AssinadorExceptionHandler implements ExceptionHandler<AssinadorException> {

	private static final Logger log = LoggerFactory.getLogger(AssinadorExceptionHandler.class);

	@Override
	public void handle(AssinadorException exception, Request request, Response response) {
		log.error("Erro ao processar " + request.pathInfo(), exception);
		Throwable origem = exception;
		for (Throwable causa = exception.getCause(); causa != null; causa = causa.getCause()) {
			if (causa instanceof AssinadorException) {
				origem = causa;
			}
		}
		response.status(500);
		response.type("text/plain; charset=utf-8");
		response.body(origem.getMessage());
	}

}
