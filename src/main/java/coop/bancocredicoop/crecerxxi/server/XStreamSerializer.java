package coop.bancocredicoop.crecerxxi.server;

import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.service.core.sender.http.XMLEscaper;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import io.github.xstream.mxparser.MXParser;

import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serializa a XML y lee de XML las respuestas de los servicios. Las respuestas llevan las clases
 * propias de cada servicio, por eso se lee cualquier tipo que el XML nombre. Lee tambien las
 * entidades con que XMLEscaper escapa las respuestas.
 */
public class XStreamSerializer {

	private static XStreamSerializer instance;

	private XStream xstream = new XStream(new XppDriver() {
		protected XmlPullParser createParser() {
			return new MXParser() {
				public void setInput(Reader in) throws XmlPullParserException {
					super.setInput(in);
					for (Iterator it = XMLEscaper.entities.entrySet().iterator(); it.hasNext();) {
						Map.Entry entity = (Map.Entry) it.next();
						String name = ((String) entity.getValue()).replaceAll("[&;]", "");
						if (!name.equals("amp") && !name.equals("quot")) {
							defineEntityReplacementText(name, (String) entity.getKey());
						}
					}
				}
			};
		}
	});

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
