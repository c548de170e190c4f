/*
 * Creates MQ channels for a commons-pool object pool, each copying the connection settings of one
 * template channel given at construction. Destroying a pooled object closes it, while activation
 * and passivation do nothing. PoolFactory.createMQPool installs this factory before it builds a
 * pool.
 */
package coop.bancocredicoop.service.core.sender.socket;

import coop.bancocredicoop.service.core.request.Channel;
import coop.bancocredicoop.service.core.request.ChannelImpl;
import coop.bancocredicoop.service.core.sender.mqseries.MQChannel;

import org.apache.commons.pool.PoolableObjectFactory;

public class MQPoolFactory implements PoolableObjectFactory {

	private MQChannel channel;
	private String clazz;

	public MQPoolFactory(ChannelImpl channel, String clazz) {
		// The cast throws ClassCastException unless the given channel is an MQChannel.
		this.channel = (MQChannel) channel;
		this.clazz = clazz;

	}

	public synchronized Object makeObject() throws Exception {
		// Each object copies the send and reply queues, name, queue manager, host, port, timeout
		// (given in seconds, as SocketFactory does) and synchronized type.
		return new MQChannel(this.channel.getSendQueue(),
				this.channel.getReplyQueue(), this.channel.getName(),
				this.channel.getQueueManagerName(), this.channel.getHost(),
				this.channel.getPort(), this.channel.getTimeout() / ChannelImpl.TIMEOUT_MULTIPLICATOR,
				this.channel.getSinchronizedType());
	}

	public void destroyObject(Object obj) throws Exception {
		((Channel) obj).close();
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
