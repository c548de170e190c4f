package coop.bancocredicoop.common.exception;

/**
 * Los datos recibidos no corresponden a la clase que se quiere crear con ellos.
 */
public class WrongDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public WrongDataException(String message) {
		super(message);
	}

	public WrongDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
