package coop.bancocredicoop.service.core.sender.http;

import coop.bancocredicoop.service.core.request.Message;

/**
 * Agrega el identificador del mensaje al path del servicio.
 */
public class PathWithIdentificadorHookStrategy extends HttpChannelHookStrategy {

	public String hookPathService(String pathService, Message message) {
		return pathService  + "/" + message.getIdentificador();
	}
}
