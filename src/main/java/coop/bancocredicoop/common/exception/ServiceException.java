package coop.bancocredicoop.common.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Error de negocio o de comunicacion con un back end, con su codigo de error y la etapa de la
 * interaccion en la que se produjo.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	/** -1 mientras no se sepa la etapa. */
	private int interactionStage = -1;
	private Map info = new LinkedHashMap();

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getInteractionStage() {
		return interactionStage;
	}

	public void setInteractionStage(int interactionStage) {
		this.interactionStage = interactionStage;
	}

	public ServiceException addInfo(String key, Object value) {
		info.put(key, value);
		return this;
	}

	public Map getInfo() {
		return info;
	}
}
