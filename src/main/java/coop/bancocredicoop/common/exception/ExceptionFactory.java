package coop.bancocredicoop.common.exception;

/**
 * Crea las excepciones de la libreria. Las variantes con codigo de error dejan la causa sin
 * asignar, porque quienes las llaman le asignan la causa con initCause.
 */
public class ExceptionFactory {

	private ExceptionFactory() {
	}

	public static ServiceException createServiceException(String message) {
		return new ServiceException(message);
	}

	public static ServiceException createServiceException(String message, Throwable cause) {
		return new ServiceException(message, cause);
	}

	public static ServiceException createServiceException(String message, String errorCode) {
		ServiceException se = new ServiceException(message);
		se.setErrorCode(errorCode);
		return se;
	}

	public static ServiceException createServiceException(Throwable e, String errorCode, int interactionStage) {
		ServiceException se = createServiceException(e.getMessage(), errorCode);
		se.setInteractionStage(interactionStage);
		return se;
	}

	public static ProgramException createProgramException(String message) {
		return new ProgramException(message);
	}

	public static ProgramException createProgramException(String message, Throwable cause) {
		return new ProgramException(message, cause);
	}
}
