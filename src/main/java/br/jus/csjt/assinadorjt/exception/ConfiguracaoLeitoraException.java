/*
 * Checked exception raised when a reader's PKCS#11 provider cannot be built, logged out or
 * queried; it can wrap the underlying cause.
 */
package br.jus.csjt.assinadorjt.exception;

public class ConfiguracaoLeitoraException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfiguracaoLeitoraException(String mensagem) {
        super(mensagem);
    }
    public ConfiguracaoLeitoraException(String mensagem, Exception inner) {
        super(mensagem, inner);
    }
}
