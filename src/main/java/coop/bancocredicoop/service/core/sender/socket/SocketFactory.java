/*
 * Creates socket channels for a commons-pool object pool. It instantiates, by reflection, the
 * class named at construction and copies the template channel's host, port, synchronization type,
 * both timeouts and both transformers. Destroying a pooled object closes it, while activation and
 * passivation do nothing.
 */
package coop.bancocredicoop.service.core.sender.socket;

import coop.bancocredicoop.service.core.request.Channel;
import coop.bancocredicoop.service.core.request.ChannelImpl;

import org.apache.commons.pool.PoolableObjectFactory;

public class SocketFactory implements PoolableObjectFactory {

	/**
	 * Template channel whose settings are copied into each new object.
	 */
	private ChannelImpl channel;
	private String clazz;
	
	public SocketFactory(ChannelImpl channel, String clazz) {
		this.channel = channel;
		this.clazz=clazz;
	}

	public synchronized Object makeObject() throws Exception {
		
		
		// clazz must name a ChannelImpl subclass with an accessible no-argument constructor.
		// Otherwise this line throws, for example ClassNotFoundException or ClassCastException.
		ChannelImpl channel =(ChannelImpl) Class.forName(clazz).newInstance();
		channel.setHost(this.channel.getHost());		
		channel.setPort(this.channel.getPort());
		channel.setSinchronizedType(this.channel.getSinchronizedType());	
		// Both timeouts are divided by ChannelImpl.TIMEOUT_MULTIPLICATOR before being set, as
		// MQPoolFactory does for its timeout.
		channel.setTimeout(this.channel.getTimeout()/ChannelImpl.TIMEOUT_MULTIPLICATOR);
		channel.setTransmitionTimeout(this.channel.getTransmitionTimeout()/ChannelImpl.TIMEOUT_MULTIPLICATOR);
		channel.setReceiverTransformer(this.channel.getReceiverTransformer());
		channel.setSenderTransformer(this.channel.getSenderTransformer());
		
		
		
	
		return channel;
	}

	public void destroyObject(Object obj) throws Exception {		
		((Channel)obj).close();			
	}

	public void activateObject(Object obj) throws Exception {
		
	}

	public void passivateObject(Object obj) throws Exception {
			
	}

	/**
	 * Every object is reported as not valid, so the result depends on whether the pool is set to
	 * test objects.
	 */
	public boolean validateObject(Object obj) {
		return false;		
	}


}
