/*
 * Sends each message over channels taken in turn from one shared iterator, so successive calls
 * spread across the channel list. When the iterator runs out, the list is looked up again through
 * ServiceProviderUtil and iteration restarts at its first element. Each retry takes the next
 * channel. A connection failure closes that channel and moves on, while any other ServiceException
 * ends the call. Counters of completed receives, exhausted sends and iterated lists are updated
 * under the instance lock and printed on every close.
 */
package coop.bancocredicoop.service.core.sender.socket;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.service.core.request.Channel;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageBase;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.util.ServiceProviderUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementación de MessageSender, que posee un objeto interno Channel en forma Round Robin
 * para que no se metan pisada los canales.
 *
 */

public class RoundRobinMessageSender extends MessageSender {
	private static Logger logger = Logger.getLogger(RoundRobinMessageSender.class);

	/**
	 * Shared position in the channel list, created lazily by getChannel under the instance lock.
	 */
	private Iterator iter;
	/**
	 * Replies read through receive(Channel). That path runs only for synchronized channels and
	 * messages without a parser.
	 */
	private int ejecutados = 0;
	/**
	 * Calls that used up every retry without a successful send.
	 */
	private int noEjecutados = 0;
	/**
	 * Channel lists iterated so far, counting the first one and each reload.
	 */
	private int listCreadas = 0;


	public RoundRobinMessageSender() {
	}
	
	public RoundRobinMessageSender(List channels) {
		super(channels);
	}

	public MessageBase send(Message message) throws ServiceException {
		if (this.getChannels() == null) {
			throw ExceptionFactory.createServiceException("Los canales no estan disponibles, revisar la configuracion");
		}
		
		// Unlike the base class, no last good channel is reused. Every retry, including the first,
		// takes the next channel in turn, so the default maxRetries of 1 allows one attempt.
		for (int retry = 1; retry <= maxRetries; retry++) {
			logger.info("[Thread " + Thread.currentThread().getName() + "] - Trying " + retry + " / " + maxRetries + " for a valid channel ");
			Channel channel = getChannel();
			
			try {					
				
				return send(message, channel);				

			} catch (ConnectionServiceException e) {
				logger.debug("Se produjo un error en la conexion",e);
				
				System.out.println("Cerrando canal " + channel);
				// The base cleanConnectionStack closes the channel and clears activeChannel, and
				// the finally block below also calls close on the same channel.
				cleanConnectionStack(channel);
				
			} finally {
				close(channel);
			}
		}
		synchronized (this) { noEjecutados++; }
		ServiceException se = ExceptionFactory.createServiceException("No hay ningun canal disponible para enviar el mensaje");
		se.setInteractionStage(1);
		throw se;
	}
	
	protected   void close(Channel channel) {
		super.close(channel);
		System.out.println("[Thread " + Thread.currentThread().getName() + "] - Send ejecutados: " + ejecutados + " - no ejecutados: " + noEjecutados + " - listas creadas: " + listCreadas);		
	}
		
	protected  Message receive(Channel channel) throws ServiceException{
		System.out.println("[Thread " + Thread.currentThread().getName() + "] - Entro por receive()");
		Message message = super.receive(channel);
		
		System.out.println("[Thread " + Thread.currentThread().getName() + "] - Paso por receive()");
		synchronized (this) { ejecutados++; }
		return message;
	}

	//METO EL trace
	public void setChannels(List channels) {		
		super.setChannels(channels);
		System.out.println("[Thread " + Thread.currentThread().getName() + "] - Pas\ufffd setChannel, size: " + channels.size() );		
	}
	
	

	private List createChannels(){
		listCreadas ++;
		System.out.println("[Thread " + Thread.currentThread().getName() + "] - ************ Creando la lista de channels " + listCreadas + " *****************");
		// Replaces the list with a fresh lookup of the channels service, and getChannels then
		// returns that new list.
		setChannels((List)ServiceProviderUtil.safeLookupService("channels"));//setChannels me trae uno nuevo 		
		return getChannels();
	}
	
	private  Channel getChannel() {
			synchronized(this) {
						
			if (iter == null) {
				/**
				 * Solo es la primera vez
				 */
				listCreadas ++;
				// The first call iterates the list set at construction or through setChannels.
				iter = getChannels().iterator();
			}
			// With 2 channels, the third call finds the iterator exhausted and gets the first
			// channel of a newly looked-up list.
			if (!iter.hasNext()) {
				//No hay mas
				//Tengo que volver al primero
				iter = createChannels().iterator();
			}
			
			Channel ch = (Channel) iter.next();
			System.out.println("[Thread " + Thread.currentThread().getName() + "] - Devolviendo canal " + ch + " de un total de " + getChannels().size() + " canales. Iter: " + iter);
			return ch;
			
			
		}
		
	}


}
