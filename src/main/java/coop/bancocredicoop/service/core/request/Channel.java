package coop.bancocredicoop.service.core.request;

import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.service.core.response.transformer.NullTransformer;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.socket.Parser;
import coop.bancocredicoop.service.core.transform.MessageTransformer;

/**
 * Canal por el que MessageSender envia un mensaje y, si el canal es sincronico, espera la
 * respuesta.
 */
public abstract class Channel {

	/** Tipo de sincronizacion de los canales que no esperan respuesta. */
	public static final String ASINCHRONIZED = "ASINCHRONIZED";
	private static final String END_OF_LINE = "\n";

	private MessageTransformer senderTransformer = new NullTransformer();
	private MessageTransformer receiverTransformer = new NullTransformer();
	private String sinchronizedType;
	private boolean endPuntuation = true;
	private String paramName = "message";

	public abstract void open() throws ConnectionServiceException;

	public abstract void close();

	public abstract void send(Message message) throws ServiceException;

	public abstract Message receive() throws ServiceException;

	/**
	 * Lee la respuesta con el parser del mensaje enviado.
	 */
	public MessageBase receive(Parser parser) throws ServiceException {
		return parser.parse(receive().getText());
	}

	/**
	 * Se invoca con la respuesta ya transformada; por defecto la devuelve sin cambios.
	 */
	public Message doAfterReceive(Message message) throws ServiceException {
		return message;
	}

	public boolean isSinchronized() {
		return !ASINCHRONIZED.equals(sinchronizedType);
	}

	public String getSinchronizedType() {
		return sinchronizedType;
	}

	public void setSinchronizedType(String sinchronizedType) {
		this.sinchronizedType = sinchronizedType;
	}

	public MessageTransformer getSenderTransformer() {
		return senderTransformer;
	}

	public void setSenderTransformer(MessageTransformer senderTransformer) {
		this.senderTransformer = senderTransformer;
	}

	public MessageTransformer getReceiverTransformer() {
		return receiverTransformer;
	}

	public void setReceiverTransformer(MessageTransformer receiverTransformer) {
		this.receiverTransformer = receiverTransformer;
	}

	/**
	 * El fin de linea que se agrega al texto enviado, o nada si se apago.
	 */
	public String getEndPuntuation() {
		return endPuntuation ? END_OF_LINE : "";
	}

	public void setEndPuntuation(boolean endPuntuation) {
		this.endPuntuation = endPuntuation;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
}
