/*
 * Sends each message by HTTP POST, with the message text carried as a form parameter. createMethod
 * builds the URL through getFullPath and adds the text under PARAM_NAME. getFullPath lets the hook
 * strategy adjust the service path for each message, then prefixes the host part from
 * createHostPath.
 */
package coop.bancocredicoop.services.interfaces.client;

import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.sender.http.HttpChannel;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class XMLChannel extends HttpChannel {

	
	private static Logger logger = Logger.getLogger(XMLChannel.class);
	
	/**
	 * Name of the form parameter under which createMethod posts the message text.
	 */
	public static final String PARAM_NAME = "ResquestTO";

	public XMLChannel() {
		super();
	}
	
	public XMLChannel(String host, int port, int timeout, String pathService) {
		super(host, port, timeout,pathService);
	}
	
	public XMLChannel(String host, int port, int timeout) {
		super(host, port, timeout);
	}

	protected HttpMethod createMethod(Message message) throws URIException {
		String fullPath = getFullPath (message);
		logger.debug("Invocation data:"+fullPath+" ("+this.toString()+")");
		PostMethod method = new PostMethod(fullPath);
		method.addParameter(PARAM_NAME,message.getText());
		return method;
	}
	
	/**
	 * The hook strategy gets both the configured path and the message, so the final path can vary
	 * per message.
	 */
	protected String getFullPath(Message message) throws URIException {
		StringBuffer path = new StringBuffer();
		path.append (getHookServiceStrategy().hookPathService(this.getPathService(),message));
		return createHostPath()+path.toString();
	}
}
