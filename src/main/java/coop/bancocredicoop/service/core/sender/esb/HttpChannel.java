/*
 * Sends a message to an HTTP service as a form POST and turns the reply into a message.
 * createMethod builds the URL from the host path and the service path, and puts the message text
 * in one form parameter. After the call, receiveTXT checks the status of the inherited get method
 * and decodes its body. receive then hands that text to a Parser twice: first as a ResponseTO for
 * the post-receive hook, then as the returned message. getFullPath builds another URL that carries
 * the encoded text as a query string.
 */
package coop.bancocredicoop.service.core.sender.esb;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageBase;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.exception.TransformerException;
import coop.bancocredicoop.service.core.sender.socket.Parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class HttpChannel extends coop.bancocredicoop.service.core.sender.http.HttpChannel {
	private static Logger logger = Logger.getLogger(HttpChannel.class);
	
	public HttpChannel() {
		
	}

	public HttpChannel(String host, int port, int timeout) {
		super(host, port, timeout);
	}

	public HttpChannel(String host, int port, int timeout, String pathService) {
		super(host, port, timeout, pathService);
	}

	protected HttpMethod createMethod(Message message)
			throws URIException {
		String url =  createHostPath() + createServicePath(message);
		logger.debug("Sending data to service: " + url);
		PostMethod post = new PostMethod(url);
		// The configured parameter name is used when it is replaceable; otherwise the text is sent
		// under the fixed name message.
		if(isReplaceableParamName())
			post.addParameter(getParamName(), message.getText());
		else
			post.addParameter("message", message.getText());
		return post;
	}

	public MessageBase receive(Parser parser) throws ServiceException {
		String message = receiveTXT();
		// The ResponseTO parse, which uses the backend error processor, and the post-receive hook
		// both run before the returned message is parsed from the same text.
		ResponseTO response = parser.parseResponseTO(message,getBackendServiceErrorProcessor());	
		getHookServiceStrategy().doPostReceive(response);
		return parser.parse(message);				
	}

	public String receiveTXT() throws ServiceException {
		String output = null;
		StringBuffer sb = new StringBuffer();
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			if (get.getStatusCode() == HttpStatus.SC_OK) {
				byte[] bytes = get.getResponseBody();
				// Only a 200 reply yields text, and its body bytes are decoded as ISO-8859-1, so
				// each byte becomes exactly one character.
				output = new String(bytes, "ISO-8859-1");
				
			} else if(get.getStatusCode() >= HttpStatus.SC_INTERNAL_SERVER_ERROR
				&& get.getStatusCode() <= HttpStatus.SC_INSUFFICIENT_STORAGE){
				// Status codes from 500 through 507 are reported as a generic server error at
				// interaction stage 10.
				ServiceException se = ExceptionFactory.createServiceException("Error interno del servidor. Por favor intente mas tarde");
				se.setInteractionStage(10);
				throw se;
			} else {
				// Any other status, such as 404, becomes a ConnectionServiceException. output is
				// still null at this point, so the message carries the status text.
				throw new ConnectionServiceException(
						"Se ha obtenido una respuesta HTML con codigo de error["
								+ get.getStatusCode()
								+ "]. Respuesta obtenida: ["
								+ (output != null ? output : get
										.getStatusText()) + "]");
			}
			logger.debug("Readed [" + output + "]" + "(" + toString() + ")");
		} catch (SocketTimeoutException toexc) {
			// Receive failures are wrapped with code ERRRCV at stage 2. The timeout catch must
			// come before the IOException one because SocketTimeoutException is its subclass.
			ServiceException iexc = ExceptionFactory.createServiceException(toexc, "ERRRCV", 2);
			logger.error("CANCELA LA RECEPCION DE DATOS POR TIMEOUT", toexc);
			throw iexc;
		} catch (IOException e) {
			ServiceException iexc = ExceptionFactory.createServiceException(e, "ERRRCV", 2);
			logger.error("FALLA LA RECEPCION DE DATOS", e);
			throw iexc;
		} catch (TransformerException re) {
			ServiceException iexc = ExceptionFactory.createServiceException(re, "ERRRCV", 2);
			logger.error("FALLA LA CONVERSION DE DATOS RECIBIDOS", re);
			throw iexc;
		}

		return output;
	}
	
	protected String getFullPath(Message message) throws URIException {
		StringBuffer path = new StringBuffer();
		String encoded = encode(message.getText());
		path.append(getHookServiceStrategy().hookPathService(getPathService(),message));
		// Only query messages get the encoded text appended after a question mark. For other
		// messages the URL is just the host path plus the hooked service path.
		if (message.isQueryMessage()) {
			path.append("?");			
			path.append(encoded);
		}
		return createHostPath() + path.toString();
	}
	
	public String toString() {
		return super.toString() ;
	}

}
