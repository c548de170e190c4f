/*
 * In the post-receive hook, returns a new message whose text has passed through the shared
 * XMLEscaper's escapeXStream, leaving the received message itself unchanged.
 */
package coop.bancocredicoop.service.core.sender;

import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.http.HttpChannelHookStrategy;
import coop.bancocredicoop.service.core.sender.http.XMLEscaper;

public class EscapeCharacterXMLHookStrategy extends HttpChannelHookStrategy {
	
	@Override
	public Message doPostReceive(Message mensaje) {
		return MessageImpl.newInstance( XMLEscaper.getInstance().escapeXStream( mensaje.getText() ));
	}

}
