/*
 * Socket host channel whose post-receive step checks the host's reply status. A reply text must be
 * non-null and begin with "OK". The two-character prefix is stripped, and the parseable,
 * identifier and query flags move to a new message.
 */
package coop.bancocredicoop.service.core.sender.socket;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.exception.TransformerException;
import coop.bancocredicoop.service.core.sender.host.HostChannel;

import org.apache.log4j.Logger;

public class SocketChannel extends HostChannel {
	/**
	 * Logs under HostChannel's category rather than this class's.
	 */
	private  static Logger logger = Logger.getLogger(HostChannel.class);
	
	public SocketChannel() {
	}	
	
	public SocketChannel(String host, int port, int timeout) {
		super(host, port, timeout);
	}
	
	public SocketChannel(String host, int port, String sinchronizedType,int timeout) {
		super(host, port, sinchronizedType,timeout);
	}

	public SocketChannel(String host, int port, String sinchronizedType) {
		super(host, port, sinchronizedType);
	}

	public Message doAfterReceive(Message receivedMessage) throws ServiceException {
		try {		
			String output = receivedMessage.getText();
			if (output==null) {
				logger.error("NO HAY DATOS RECIBIDOS"
						+ " SE RECIBIO [null]");
				throw ExceptionFactory.createServiceException("ERROR-32768 no se obtuvo ningun dato del conector");
			}
			logger.debug("Readed ["+output+"]"+"("+getSocket()+")");
			// For example "OK123" becomes "123", while "ER45" fails with "ERROR-32768 ER45".
			if (!output.startsWith("OK")) {// la respuesta valida comienza con OK
				throw ExceptionFactory.createServiceException("ERROR-32768 "+output);
			}
			Message message = MessageImpl.newInstance(output.substring(2));
			message.setParseable(receivedMessage.isParseable());
            message.setIdentificador(receivedMessage.getIdentificador());
            message.setQueryMessage(receivedMessage.isQueryMessage());
			return message;			
		} catch (TransformerException re) {
			logger.error("FALLA LA CONVERSION DE DATOS RECIBIDOS");
			throw ExceptionFactory.createServiceException("ERROR-32768 Falla la conversion de los datos",re);
		} 

	}
			
}
