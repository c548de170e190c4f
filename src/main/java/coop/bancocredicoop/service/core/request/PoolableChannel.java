/*
 * Host channel that passes each send and receive on to a ChannelImpl borrowed from a socket pool,
 * which PoolFactory builds on the first open. open borrows the delegate and opens it, and close
 * returns it to the pool and clears the reference. So send and receive work only between the two.
 * The clazz value must be set before the first open to reach the pool.
 */
package coop.bancocredicoop.service.core.request;

import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.host.HostChannel;
import coop.bancocredicoop.service.core.sender.socket.PoolFactory;

import org.apache.commons.pool.ObjectPool;
import org.apache.log4j.Logger;

public class PoolableChannel extends HostChannel {

	private static Logger logger = Logger.getLogger(PoolableChannel.class);
	private ObjectPool pool;
	private ChannelImpl channel;
	private String clazz;
	
	public PoolableChannel() {
		super();
	}
	
	public PoolableChannel(String host, int port, int timeout) {
		super(host, port, timeout);
	}

	public PoolableChannel(String host, int port, String sinchronizedType,
			int timeout) {
		super(host, port, sinchronizedType, timeout);
	}

	public PoolableChannel(String host, int port, String sinchronizedType) {
		super(host, port, sinchronizedType);
	}

	@Override
	public void close() {
		try {
			// A failed return is only printed; the delegate reference is cleared anyway.
			pool.returnObject(channel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		channel = null;
	}

	@Override
	public void open() throws ConnectionServiceException {
		try {
			createPool();
			// Borrowing and opening share one try, so either failure is wrapped as a
			// ConnectionServiceException coded ERRCONN.
			channel = (ChannelImpl) pool.borrowObject();
			channel.open();
		} catch (Exception e) {
	        ConnectionServiceException iexc =new  ConnectionServiceException(e.getMessage(),"ERRCONN");
	        iexc.initCause(e);
	        // Stage 0 marks a failure while connecting, before any send or receive.
	        iexc.setInteractionStage(0);
			logger.error("No se ha podido crear el pool de canales",e);
			throw iexc;
		}
	}

	private void createPool() {
		if(pool ==null){
			// The pool is built once per instance, so changes to clazz after the first open have
			// no effect.
			pool=PoolFactory.getInstance().createSocketPool(this,clazz);
		}
	}

	@Override
	public Message receive() throws ServiceException {
		return channel.receive();
	}

	@Override
	public void send(Message message) throws ServiceException {
		channel.send(message);
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}
	

	@Override
	public String toString() {
		return super.toString();
	}
	
}
