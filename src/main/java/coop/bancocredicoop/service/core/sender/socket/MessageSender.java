/*
 * Sends a message over one of a list of channels and returns the reply, moving on to the next
 * channel when a ConnectionServiceException occurs. After a successful send that channel stays
 * active, and later calls go straight to it. A connection failure on it clears it, so the next
 * call walks the list again. Each attempt opens the channel, applies the sender transformer and
 * sends. For synchronized channels it then waits for the reply and transforms it. The channel is
 * closed after every attempt, whatever the outcome.
 */
package coop.bancocredicoop.service.core.sender.socket;

import coop.bancocredicoop.common.annotation.AnnotatedRequest;
import coop.bancocredicoop.common.annotation.Response;
import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.esb.integration.ESBRestParser;
import coop.bancocredicoop.service.core.request.Channel;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageBase;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.response.transformer.NullTransformer;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.exception.ConsoleErrorAlerter;
import coop.bancocredicoop.service.core.sender.exception.ErrorAlerter;
import coop.bancocredicoop.service.core.transform.MessageTransformer;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Envia mensajes a traves de la lista de canales configurados, reintentando
 * con el siguiente canal ante errores de conexion.
 *
 */

public class MessageSender {
	private static Logger logger = Logger.getLogger(MessageSender.class);
    /** nuestro conjunto de canales a ser utilizados */ 
	private List channels; //List de objetos Channels
	/**
	 * Channel of the last successful or current attempt. It is null until the first send and after
	 * a connection failure, and the timing log helpers read it.
	 */
	private Channel activeChannel;
	/**
	 * Number of passes over the whole channel list. setMaxRetries keeps it at least 1, so 2 passes
	 * over 3 channels allow up to 6 attempts.
	 */
	protected int maxRetries = 1;
	/**
	 * When true, a failed or null reply is an error as is. When false, receive rewraps
	 * ServiceExceptions with ERROR-00204 and turns a null reply into an empty message.
	 */
	private boolean errorOnNullResponse = true;
	/**
	 * Set when a pass has had a connection failure and reset at the start of each pass. It decides
	 * which error send reports once every pass has failed.
	 */
	boolean connectionException = false;
	/**
	 * Channels tried in the current pass, reset to 0 at the start of each pass.
	 */
	private int iteratedChannelsCount = 0;
	private ErrorAlerter errorAlerter=new ConsoleErrorAlerter("Error enviando un mensage: Se produjo un error al parsear los datos");
	
	public MessageSender() {
	}
	public MessageSender(List channels) {
		super();
		this.channels = channels;
	}
	public void setMaxRetries(int max) {
		// Values below 1 are replaced by 1 and logged, so setMaxRetries(0) leaves one pass.
		if (max < 1) {
			this.maxRetries = 1;
			logger.error("Max Retries cant be lower than 1, set default value [" + maxRetries + "]");
		}
		else this.maxRetries = max;
	}
	/*
	 * funcion para trackeo de tiempo
	 */
	private void logMessage(String timeId, long time, String message) {
		// Both log helpers dereference activeChannel, so they must run only after it is set.
		logDebug(timeId+"["+time+"] MS "+message+"("+activeChannel.toString()+")");
	}
	private void logDebug(String mensaje) {
		logger.debug("ID_"+activeChannel.hashCode()+" "+mensaje);
	}
	
	/**
	 * Envia el mensaje por alguno de los canales y deserializa la respuesta
	 * con el ESBRestParser del request.
	 * 
	 * @param message
	 * @param responseClass
	 * @return
	 * @throws ServiceException
	 */
	public Response send(AnnotatedRequest message,Class<? extends Response> responseClass) throws ServiceException {
		// The parser type is checked before the message is sent. The reply data must be a String
		// holding XML.
		if (ESBRestParser.class.isInstance(message.getParser())) {
			// The failover send(Message) does the sending. Only the reply data is deserialized,
			// through the parser's XStream serializer.
			MessageBase result = send(message);
			ResponseTO respuesta = ((ESBRestParser) message.getParser()).getXStreamSerializer().deserializeResponse(((String) result.getData()));
			return (Response) respuesta.dataFromXML();
		} else {
			throw ExceptionFactory.createServiceException("ERROR-72898: No se tiene un "+ESBRestParser.class.getName()+ " seteado","ERROR-72898: ");
		}
		
	}
	
	public MessageBase send(Message message) throws ServiceException {
		if (this.getChannels() == null) {
			throw ExceptionFactory.createServiceException("Los canales no estan disponibles, revisar la configuracion");
		}
		// A channel that worked before is reused without failover. A connection failure on it
		// clears it and fails this call with ERROR-00205, leaving the next call to walk the list.
		if (activeChannel != null) {
			try {
				return send(message, activeChannel);
			} catch (ConnectionServiceException e1) {
				logger.debug("Se produjo un error en la conexion",e1);

				cleanConnectionStack(activeChannel);

				throw ExceptionFactory.createServiceException("ERROR-00205: ",e1);
			} finally {
				// After cleanConnectionStack activeChannel is null, so this close does nothing,
				// because the channel was already closed there.
				close(activeChannel);
			}
		}
		
		// Holds the message of the latest connection failure for the final error. It stays empty
		// if no attempt was made.
		String code= "";
		for (int retry = 1; retry <= maxRetries; retry++) {
			connectionException = false;
			iteratedChannelsCount = 0;
			logger.info("Trying " + retry + " / " + maxRetries + " for a valid channel ");
			// Any ServiceException other than a connection failure leaves the loop at once, after
			// the finally close, without trying later channels.
			for (Iterator iter = this.getChannels().iterator(); iter.hasNext();) {
				Channel current = (Channel) iter.next();
				this.setActiveChannel(current);
				iteratedChannelsCount++;
				try {
					// A success returns here and leaves this channel active for later calls.
					return send(message, activeChannel);
				} catch (ConnectionServiceException e) {
					logger.debug("Se produjo un error en la conexion",e);
					
					code= e.getMessage();
					cleanConnectionStack(activeChannel);
					connectionException = true;
				} finally {
					// On a connection failure activeChannel is already null here, so only
					// successful or otherwise failed attempts are closed by this line.
					close(activeChannel);
				}
			}
		}
		
		// If any attempt was made, every attempt failed on connection, so this flag is set. With
		// an empty channel list it stays false and the generic error below is thrown instead.
		if (connectionException) {
			
			throw ExceptionFactory.createServiceException("ERROR-00205: Error al establecer la conexion con el canal.");
		}

		ServiceException se = ExceptionFactory.createServiceException("No hay ningun canal disponible para enviar el mensaje",code);// el interaction stage deberia ser deducido
																													// del codigo de error
		se.setInteractionStage(1);
		throw se;
	}
	private void setActiveChannel(Channel currentChannel) {
		this.activeChannel = currentChannel;
	}
	protected void close(Channel channel) {
		if (channel != null) channel.close();
	}
	private void open(Channel channel) throws ConnectionServiceException {
		channel.open();
	}
	/**
	 * @return the errorOnNullResponse
	 */
	public boolean isErrorOnNullResponse() {
		return errorOnNullResponse;
	}
	/**
	 * @param errorOnNull the errorOnNullResponse to set
	 */
	public void setErrorOnNullResponse(boolean errorOnNull) {
		this.errorOnNullResponse = errorOnNull;
	}
	public void setChannels(List channels) {
		this.channels = channels;
	}
	public List getChannels() {
		return channels;
	}
 	/**
 	 * Exceptions from open, send or receive propagate to the caller, which decides on failover and
 	 * closes the channel.
 	 */
 	protected MessageBase send(Message message,Channel channel) throws ServiceException {
		logger.info("["+System.currentTimeMillis()+"] Trying to send message " + message.getText() + 
				" with channel " + channel.toString()); 
		// The timing logs read activeChannel; subclasses such as RoundRobinMessageSender pass their own.
		setActiveChannel(channel);
		long startOpen = System.currentTimeMillis();
		// abro el canal
		open(channel);
		// The timing log runs only after open succeeds, because open's exception skips it.
		long endOpen = System.currentTimeMillis();
		logMessage("Total open channel time ",endOpen-startOpen," ");
		
		// transformo el mensaje a enviar
		Message messageTransformed = transform(channel.getSenderTransformer(), message);
         long startSend = System.currentTimeMillis();
		// envio el mensaje
 		logDebug("Begin Send Message["+startSend+"] MS");		
		channel.send(messageTransformed);
		long endSend = System.currentTimeMillis();
		logDebug("End Send Message["+endSend+"] MS");
		logMessage("Total Time ",endSend-startSend," Message Sended "+message.getText());

		
		if (channel.isSinchronized()) {
			// espero por la respuesta
			long startReceive = System.currentTimeMillis();
	 		logDebug("Begin Receive Message["+startReceive+"] MS");		

			MessageBase receivedMessage;
			// With a parser, the reply bypasses the receiver transformer and doAfterReceive.
			if (message.getParser()!=null)
			    receivedMessage = channel.receive(message.getParser());
			else
			 receivedMessage = receive(channel);
			long endReceive = System.currentTimeMillis();
	 		logDebug("End Receive Message["+endReceive+"] MS");
			// Logs the reply text, or the reply data when the text is null.
			logMessage("Total Time ",endReceive-startReceive," Message Received "+(receivedMessage.getText()!=null?receivedMessage.getText():receivedMessage.getData()));
			logMessage("Total Message Time ",endReceive-startOpen," ");
			return receivedMessage;
		}else {
			// Non-synchronized channels are never read, and the caller gets an empty message.
			return MessageImpl.newInstance("");
		}	
		
	}
	protected Message receive(Channel channel) throws ServiceException {
 		  
		// The receiver transformer runs before doAfterReceive, so doAfterReceive sees the
		// transformed text.
		try {
			Message receive=channel.receive();			
			Message messageTransformed = transform(channel.getReceiverTransformer(), receive);
			return channel.doAfterReceive(messageTransformed);
		} catch (ServiceException e) {
			// With errorOnNullResponse false a ServiceException is still thrown, but rewrapped
			// with the ERROR-00204 prefix and the original as its cause.
			if (errorOnNullResponse) {
				throw e;
			}
			//tiro el codigo de error
			throw ExceptionFactory.createServiceException("ERROR-00204: "+e.getMessage(),e); 
		} 
		catch (NullPointerException e) {
			// A null reply from channel.receive reaches here as a NullPointerException when
			// transform reads its text. It is an error only when errorOnNullResponse is true, and
			// otherwise an empty message is returned.
			if (errorOnNullResponse) {
				throw ExceptionFactory.createServiceException("ERROR-00204: La respuesta obtenida es null");
			}
			else return MessageImpl.newInstance("");
		}
	}
	
	protected Message transform(MessageTransformer transformer, Message message) {
		// A NullTransformer returns the same message instance. Any other transformer yields a new
		// message built from the transformed text.
		if (NullTransformer.class.isInstance(transformer)) {
			return message;
		}
		
		Message messageImpl=MessageImpl.newInstance(transformer.transform(message.getText()));
		// Only the identifier and the parseable and query flags are carried over from the original
		// message.
		messageImpl.setIdentificador(message.getIdentificador());
		messageImpl.setParseable(message.isParseable());
		messageImpl.setQueryMessage(message.isQueryMessage());
		
		return messageImpl;
	}
	
	/**
	 * se encarga de sacar el canal configurado del stack de canales solo en caso de ser ConnectionServiceException
	 * cuando se produjo la excepcion
	 * @param channel
	 */
	protected void cleanConnectionStack(Channel channel) {
		// Clearing activeChannel makes the next send(Message) walk the channel list instead of
		// reusing this channel.
		channel.close();
		activeChannel = null;
	}
	public int getIteratedChannelsCount() {
		return iteratedChannelsCount;
	}
	public String toString() {
		// Object's default text followed by each channel's own text.
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		for(Iterator iterator = getChannels().iterator();iterator.hasNext();) {
			Channel channel = (Channel) iterator.next();
			sb.append(channel.toString());
		}
		return sb.toString();
	}

}
