package coop.bancocredicoop.service.core.sender.exception;

import coop.bancocredicoop.common.exception.ServiceException;

/**
 * Error al conectarse con un canal; MessageSender prueba entonces con el siguiente canal.
 */
public class ConnectionServiceException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ConnectionServiceException(String message) {
		super(message);
	}

	/**
	 * Deja la causa sin asignar, para asignarla luego con initCause.
	 */
	public ConnectionServiceException(String message, String errorCode) {
		super(message);
		setErrorCode(errorCode);
	}

	public ConnectionServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
