package br.jus.csjt.assinadorjt.exception;

import java.io.IOException;

/***
 * Representa um cancelamento de ação do usuário.
 */
public class AcaoCanceladaUsuarioException extends IOException {

	/**
	 * Extends IOException, so any handler catching IOException also catches a user cancel.
	 */
	private static final long serialVersionUID = 1L;
}
