/*
 * Checked exception with no constructor arguments, so it carries no message or cause.
 */
package br.jus.csjt.assinadorjt.exception;

public class DriverAusenteException extends Exception {

	private static final long serialVersionUID = 1L;
	
}
