package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.componente.GerenciadorKeystore;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public abstract class AbstractRoute implements Route {

	private static final Logger log = LoggerFactory.getLogger(AbstractRoute.class);
	
	protected final GerenciadorKeystore gerenciadorKeystore = GerenciadorKeystore.getInstance();
	private final Gson gson = new Gson();
	private final MimeType mimeType;
	private boolean conteudoOpcional = false;

	public AbstractRoute(MimeType mimeType) {
		this.mimeType = mimeType;
	}

	public AbstractRoute(MimeType mimeType, boolean conteudoOpcional) {
		this(mimeType);
		this.conteudoOpcional = conteudoOpcional;
	}

    @Override
    public Object handle(Request request, Response response) throws Exception {
        // JSON chega em UTF-8; sem charset no pedido, request.body() usaria o da máquina
        String conteudo = new String(request.bodyAsBytes(), StandardCharsets.UTF_8);

        if (!this.conteudoOpcional && (conteudo == null || conteudo.trim().isEmpty())) {
            log.info("Parametros para assinatura ausentes");
            Spark.halt(400, "Parâmetros para assinatura ausentes");
        }

        response.type(mimeType.getNome());

        return executar(conteudo, response);
    }

	/**
	 * Executa a logica da rota. Responsavel por invocar o servico de assinatura individual.
	 *
	 * @param body Dados para assinatura.
	 * @param response Objeto Response de resposta.
	 * @return Conteudo da resposta.
	 * @throws AssinadorException
	 */
	public abstract Object executar(String body, Response response) throws AssinadorException;

    /**
     * Converte uma String contendo JSON para um objeto.
     *
     * @param conteudo Conteudo em JSON.
     * @param classeDestino Classe de destino.
     * @param <T> Generic para a classe de destino.
     * @return Objeto.
     * @throws AssinadorException
     */
    protected <T> T converter(String conteudo, Class<T> classeDestino) throws AssinadorException {
        try {
            return this.gson.fromJson(conteudo, classeDestino);
        } catch (JsonSyntaxException e) {
            throw new AssinadorException("JSON com formato inválido", e);
        }
    }
}
