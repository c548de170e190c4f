package coop.bancocredicoop.common.exception;

/**
 * La respuesta recibida no paso la validacion.
 */
public class ResponseValidatorException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ResponseValidatorException(String message) {
		super(message);
	}
}
