/*
 * Checked exception for signing failures; it carries a message and can also wrap the exception
 * that caused it.
 */
package br.jus.csjt.assinadorjt.exception;

public class AssinadorException extends Exception {
	private static final long serialVersionUID = 1L;

	public AssinadorException(String mensagem) {
        super(mensagem);
    }
    public AssinadorException(String mensagem, Exception erro) {
        super(mensagem, erro);
    }
}
