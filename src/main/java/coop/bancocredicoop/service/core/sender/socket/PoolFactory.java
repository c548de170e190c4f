/*
 * Singleton GenericObjectPoolFactory that builds commons-pool pools of socket or MQ channels. Each
 * create method replaces the inherited object factory field and then calls createPool, so the new
 * pool makes objects with the factory just set. Both create methods are synchronized, so a
 * concurrent call cannot swap the factory between those two steps.
 */
package coop.bancocredicoop.service.core.sender.socket;

import coop.bancocredicoop.service.core.request.ChannelImpl;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPoolFactory;

public class PoolFactory extends GenericObjectPoolFactory {

	private static PoolFactory instance;

	private PoolFactory(PoolableObjectFactory factory) {

		super(factory);
	}

	public static synchronized PoolFactory getInstance() {

		if (instance == null) {
			// The singleton starts with no object factory, and each create method sets one before
			// a pool is made.
			instance = new PoolFactory(null);
		}
		return instance;
	}

	public synchronized ObjectPool createSocketPool(ChannelImpl channel, String clazz) {
		this._factory = new SocketFactory(channel, clazz);
		return createPool();
	}

	public synchronized ObjectPool createMQPool(ChannelImpl channel, String clazz) {
		this._factory = new MQPoolFactory(channel, clazz);
		return createPool();
	}
}
