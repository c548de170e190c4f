/*
 * Commons Pool factory whose makeObject returns null; the other lifecycle hooks keep
 * BasePoolableObjectFactory's defaults.
 */
package coop.bancocredicoop.service.core.request;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class PoolableChannelFactory extends BasePoolableObjectFactory {

	public PoolableChannelFactory() {
		super();
	}

	@Override
	public Object makeObject() throws Exception {
		return null;
	}

}
