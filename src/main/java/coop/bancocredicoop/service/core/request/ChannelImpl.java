/*
 * Abstract base for channels that holds the host, port, sync type and timeouts, plus a pluggable
 * backend error processor and HTTP hook strategy. Timeouts are stored in seconds and returned in
 * milliseconds, with a 2-second default for values out of range.
 */
package coop.bancocredicoop.service.core.request;

import coop.bancocredicoop.service.core.sender.http.HttpChannelHookStrategy;
import coop.bancocredicoop.service.core.transform.BackendServiceErrorProcessor;

public abstract class ChannelImpl extends Channel {

	/**
	 * Error-code prefixes for a generic channel failure and for read timeouts while receiving or
	 * sending.
	 */
	public static final String GENERIC_ERROR = "ERROR-72898: ";
	public static final String READ_TIME_OUT_RECEIVE = "ERROR-00204: ";
	public static final String READ_TIME_OUT_SEND = "ERROR-00205: ";
	
	private boolean replaceParamName;
	private String host;
	private int port;
	private int timeout;
	/**
	 * Zero or less means the transmission timeout falls back to getTimeout().
	 */
	private int transmitionTimeout=0;
	/**
	 * Converts seconds to milliseconds.
	 */
	public static final int TIMEOUT_MULTIPLICATOR = 1000 ;
	private BackendServiceErrorProcessor backendServiceErrorProcessor = new BackendServiceErrorProcessor();
	private HttpChannelHookStrategy hookServiceStrategy = new HttpChannelHookStrategy();
	
	/**
	 * Leaves host null and port and timeout at 0, so getTimeout() returns the 2000 ms default
	 * until they are set.
	 */
	public ChannelImpl(){
		
	}
	public ChannelImpl(String host, int port, String sinchronizedType) {
		super();
		this.host = host;
		this.port = port;
		this.setSinchronizedType(sinchronizedType);
	}

	
	public ChannelImpl(String host, int port, String sinchronizedType,
			int timeout) {
		super();
		this.host = host;
		this.port = port;
		this.setSinchronizedType(sinchronizedType);
		this.timeout = timeout;
	}

	
	public ChannelImpl(String host, int port, int timeout) {
		super();
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		// This form has no sync type, so an empty one is stored.
		this.setSinchronizedType("");
	}
	
	public ChannelImpl(String host, int port, int timeout, String sinchronizedType) {
		super();
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.setSinchronizedType(sinchronizedType);
	}
	

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	


	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		return "[" + host + ":" + port + "]";
	}

	public int getTimeout() {
		// For example, 30 gives 30000; 0, a negative value or 3600 and above gives 2000.
		return (timeout > 0 && timeout < 3600 ? timeout * TIMEOUT_MULTIPLICATOR : 2 * TIMEOUT_MULTIPLICATOR);
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}
		

	public int getTransmitionTimeout() {
		if(transmitionTimeout <=0)
			return getTimeout();
		// For example, 0 gives getTimeout(), 10 gives 10000, and 5000 gives 2000.
		return (transmitionTimeout < 3600 ? transmitionTimeout * TIMEOUT_MULTIPLICATOR : 2 * TIMEOUT_MULTIPLICATOR);
	}

	public void setTransmitionTimeout(int transmitionTimeout) {
		this.transmitionTimeout = transmitionTimeout;
	}
	public boolean isReplaceableParamName() {
		return replaceParamName;
	}
	
	public void setReplaceParamName(boolean replaceParamName) {
		this.replaceParamName = replaceParamName;
	}
	public BackendServiceErrorProcessor getBackendServiceErrorProcessor() {
		return backendServiceErrorProcessor;
	}
	
	public void setBackendServiceErrorProcessor(
			BackendServiceErrorProcessor backendServiceErrorProcessor) {
		this.backendServiceErrorProcessor = backendServiceErrorProcessor;
	}
	public void setHookServiceStrategy(HttpChannelHookStrategy hookServiceStrategy) {
		this.hookServiceStrategy = hookServiceStrategy;
	}
	public HttpChannelHookStrategy getHookServiceStrategy() {
		return hookServiceStrategy;
	}
}
