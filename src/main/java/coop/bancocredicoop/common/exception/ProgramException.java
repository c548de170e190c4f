/*
 * Unchecked exception that carries, besides its message and cause, a map of extra details kept in
 * insertion order; addInfo returns the exception so calls can be chained.
 */
package coop.bancocredicoop.common.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Error de programacion o de configuracion, no chequeado.
 */
public class ProgramException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private Map info = new LinkedHashMap();

	public ProgramException(String message) {
		super(message);
	}

	public ProgramException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProgramException addInfo(String key, Object value) {
		info.put(key, value);
		return this;
	}

	public Map getInfo() {
		return info;
	}
}
