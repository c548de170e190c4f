/*
 * Text message whose text is fixed when newInstance creates it; ESBRestParser creates one with
 * null text.
 */
package coop.bancocredicoop.service.core.request;

/**
 * Mensaje de texto.
 */
public class MessageImpl extends Message {

	private String text;

	private MessageImpl(String text) {
		this.text = text;
	}

	public static MessageImpl newInstance(String text) {
		return new MessageImpl(text);
	}

	public String getText() {
		return text;
	}
}
