package coop.bancocredicoop.crecerxxi.server;

import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

/**
 * Serializa a XML y lee de XML las respuestas de los servicios. Las respuestas llevan las clases
 * propias de cada servicio, por eso se lee cualquier tipo que el XML nombre.
 */
public class XStreamSerializer {

	private static XStreamSerializer instance;

	private XStream xstream = new XStream();

	private XStreamSerializer() {
		xstream.addPermission(AnyTypePermission.ANY);
	}

	public static synchronized XStreamSerializer getInstance() {
		if (instance == null) {
			instance = new XStreamSerializer();
		}
		return instance;
	}

	public String serializeResponse(Object response) {
		return xstream.toXML(response);
	}

	public ResponseTO deserializeResponse(String xml) {
		return (ResponseTO) deserialize(xml);
	}

	public Object deserialize(String xml) {
		return xstream.fromXML(xml);
	}
}
