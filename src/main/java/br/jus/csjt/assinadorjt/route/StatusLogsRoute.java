/*
 * Returns the application's log file as plain text. Unlike the other routes it implements Route
 * directly, so there is no body check and no keystore access. The file is read whole and its lines
 * are rejoined with '\n'.
 */
package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.componente.AssinadorProperties;
import br.jus.csjt.assinadorjt.componente.MimeType;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class StatusLogsRoute implements Route {

    private static final Logger log = LoggerFactory.getLogger(StatusLogsRoute.class);
    private final MimeType contentTypeResponse;

    public StatusLogsRoute(MimeType contentTypeResponse) {
        this.contentTypeResponse = contentTypeResponse;
    }

    @Override
    public Object handle(Request request, Response response) throws Exception {

        try {
            Path path = Paths.get(AssinadorProperties.ASSINADOR_LOG);
            // readAllLines splits on \n, \r\n or \r, so joining with '\n' normalises line endings
            // and drops the final newline.
            List<String> lista = Files.readAllLines(path, Charset.defaultCharset());

            response.header("Content-Type", contentTypeResponse.getNome());

            return StringUtils.join(lista, '\n');
        } catch (NoSuchFileException e) {
            // A missing file is an expected state, hence the debug level here versus error level
            // for other read failures.
            String msgErro = "Arquivo de log nao encontrado.";
            log.debug(msgErro, e);
            Spark.halt(msgErro);
        } catch (IOException e) {
            String msgErro = "Erro ao ler arquivo de log: " + e.getMessage();
            log.error(msgErro, e);
            Spark.halt(msgErro);
        }

        // Spark.halt ends the request by throwing, so this return only satisfies the method
        // signature.
        return null;
    }

}
