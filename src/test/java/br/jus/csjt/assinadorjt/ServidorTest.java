/*
 * Checks server behaviour that needs no window or certificate: the log route and its CORS headers,
 * and the status and message returned for an empty body and for malformed JSON.
 */
package br.jus.csjt.assinadorjt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServidorTest {

	@BeforeAll
	static void iniciar() throws Exception {
		AssinadorEmTeste.iniciar();
	}

	@Test
	void logsDoStatusTrazemOArquivoDeLogComCors() throws Exception {
		HttpResponse<String> resposta = AssinadorEmTeste.get("/status/logs");

		assertEquals(200, resposta.statusCode());
		assertEquals("text/plain", resposta.headers().firstValue("Content-Type").get());
		assertEquals("*", resposta.headers().firstValue("Access-Control-Allow-Origin").get());
		assertEquals("*", resposta.headers().firstValue("Access-Control-Allow-Methods").get());
		assertEquals("x-requested-with,content-type", resposta.headers().firstValue("Access-Control-Allow-Headers").get());
		// Both strings are written during startup, so the route must serve the program's own log
		// file.
		assertTrue(resposta.body().contains("<<< configurarServidor"), resposta.body());
		assertTrue(resposta.body().contains("Assinador iniciado"), resposta.body());
	}

	@Test
	void corpoVazioRespondeParametrosAusentes() throws Exception {
		HttpResponse<String> resposta = AssinadorEmTeste.post("/assinarTexto", "");

		// An empty body gets 400 directly, while the malformed JSON below reaches
		// AssinadorExceptionHandler and gets 500.
		assertEquals(400, resposta.statusCode());
		assertEquals("Parâmetros para assinatura ausentes", resposta.body());
	}

	@Test
	void jsonMalFormadoChegaAoTratadorDeExcecao() throws Exception {
		HttpResponse<String> resposta = AssinadorEmTeste.post("/assinarHash", "[\"abc");

		assertEquals(500, resposta.statusCode());
		assertEquals("JSON com formato inválido", resposta.body());
	}
}
