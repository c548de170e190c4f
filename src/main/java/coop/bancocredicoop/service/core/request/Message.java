/*
 * Base for anything sent through a Channel. Subclasses supply getText, and this class holds the
 * identifier, an optional Parser for the reply, the parseable and queryMessage flags (true and
 * false by default), and free data.
 */
package coop.bancocredicoop.service.core.request;

import coop.bancocredicoop.service.core.sender.socket.Parser;

/**
 * Mensaje que se envia por un canal.
 */
public abstract class Message implements MessageBase {

	private String identificador;
	/** Cuando esta seteado, la respuesta se lee con el: ver Channel#receive(Parser). */
	private Parser parser;
	private boolean parseable = true;
	private boolean queryMessage = false;
	/**
	 * ESBRestParser stores the received XML here and leaves the text null.
	 */
	private Object data;

	public abstract String getText();

	public String getIdentificador() {
		return identificador;
	}

	public void setIdentificador(String identificador) {
		this.identificador = identificador;
	}

	public Parser getParser() {
		return parser;
	}

	public void setParser(Parser parser) {
		this.parser = parser;
	}

	public boolean isParseable() {
		return parseable;
	}

	public void setParseable(boolean parseable) {
		this.parseable = parseable;
	}

	public boolean isQueryMessage() {
		return queryMessage;
	}

	public void setQueryMessage(boolean queryMessage) {
		this.queryMessage = queryMessage;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
