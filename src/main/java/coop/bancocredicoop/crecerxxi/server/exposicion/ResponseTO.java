package coop.bancocredicoop.crecerxxi.server.exposicion;

import coop.bancocredicoop.crecerxxi.server.XStreamSerializer;

/**
 * Respuesta de un servicio: sus datos, en XML, y el error que informe.
 */
public class ResponseTO {

	private String data;
	private String message;
	private boolean error;
	/** -1 cuando el servicio no informa etapa. */
	private int interactionStage = -1;

	public ResponseTO(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	/**
	 * Los datos leidos como el objeto que su XML serializa.
	 */
	public Object dataFromXML() {
		return XStreamSerializer.getInstance().deserialize(data);
	}

	public boolean hasError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public int getInteractionStage() {
		return interactionStage;
	}
}
