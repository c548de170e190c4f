package coop.bancocredicoop.service.core.sender.exception;

/**
 * Error al transformar los datos de un mensaje.
 */
public class TransformerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TransformerException(String message) {
		super(message);
	}
}
