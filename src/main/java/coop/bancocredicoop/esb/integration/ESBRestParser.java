package coop.bancocredicoop.esb.integration;

import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.XStreamSerializer;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.service.core.request.MessageBase;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.socket.Parser;
import coop.bancocredicoop.service.core.transform.BackendServiceErrorProcessor;

/**
 * Lee las respuestas XML de los servicios del ESB, que son ResponseTO serializados.
 */
public class ESBRestParser implements Parser {

	public XStreamSerializer getXStreamSerializer() {
		return XStreamSerializer.getInstance();
	}

	/**
	 * El mensaje devuelto no tiene texto: sus datos son el XML recibido.
	 */
	public MessageBase parse(String xml) {
		MessageImpl message = MessageImpl.newInstance(null);
		message.setData(xml);
		return message;
	}

	public ResponseTO parseResponseTO(String xml, BackendServiceErrorProcessor processor) throws ServiceException {
		ResponseTO response = getXStreamSerializer().deserializeResponse(xml);
		processor.process(response);
		return response;
	}
}
