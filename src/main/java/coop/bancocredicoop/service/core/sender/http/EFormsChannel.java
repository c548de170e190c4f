/*
 * Calls a provider eForm service with an HTTP POST that carries the message text in the inputXML
 * form parameter. The URL is built from the service path and the message identifier. After the
 * call, receive reads the response body of the inherited HTTP method and wraps it in a ResponseTO
 * for the post-receive hook. It then returns the raw body as a new message. Status and I/O
 * failures are turned into ServiceException values.
 */
package coop.bancocredicoop.service.core.sender.http;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.exception.TransformerException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * Canal utilizado para invocar Servicios eForm de proveedores 
 * utilizando una variable inputXML
 */
public class EFormsChannel extends HttpChannel {

	private boolean encode = false;

	private static Logger logger = Logger.getLogger(EFormsChannel.class);

	public EFormsChannel() {

	}

	public EFormsChannel(String host, int port, int timeout) {
		super(host, port, timeout);
	}

	public EFormsChannel(String host, int port, int timeout, String pathService) {
		super(host, port, timeout, pathService);
	}
	
	protected HttpMethod createMethod(Message message)
	throws URIException {
		String url =  getFullPath(message);
		logger.debug("Invocation data:" + url + " (" + toString() + ")");		
		PostMethod method = new PostMethod(url);
		method.addParameter("inputXML",message.getText());
		return method;
	}	
	
	protected String getFullPath(Message message) throws URIException {
		StringBuffer path = new StringBuffer();
		// The identifier becomes the last path segment: with path service /forms and identifier
		// F01, the result is the host path followed by /forms/F01. No query string or path hook is
		// applied here.
		path.append(getPathService()).append("/").append(message.getIdentificador());
		return createHostPath() + path.toString();
	}	

	public boolean getEncode() {
		return encode;
	}

	public void setEncode(boolean encode) {
		this.encode = encode;
	}

	public Message receive() throws ServiceException {
		String output = null;
		HttpMethod httpMethod = getHttpMethod();
		
		try {
			if (httpMethod.getStatusCode() == HttpStatus.SC_OK) {
				// getResponseBodyAsString decodes the body with the charset given by the response
				// headers.
				output = httpMethod.getResponseBodyAsString();
			} else if(httpMethod.getStatusCode() >= HttpStatus.SC_INTERNAL_SERVER_ERROR
				&& httpMethod.getStatusCode() <= HttpStatus.SC_INSUFFICIENT_STORAGE){
				// Statuses from 500 through 507 become a generic server error at interaction stage
				// 10; any other non-200 status becomes a ConnectionServiceException showing the
				// status text.
				ServiceException se = ExceptionFactory.createServiceException("Error interno del servidor. Por favor intente mas tarde");
				se.setInteractionStage(10);
				throw se;
			} else {
				throw new ConnectionServiceException(
						"Se ha obtenido una respuesta HTML con codigo de error["
								+ httpMethod.getStatusCode()
								+ "]. Respuesta obtenida: ["
								+ (output != null ? output : httpMethod
										.getStatusText()) + "]");
			}
			ResponseTO responseTO = new ResponseTO(output);
			logger.debug("Readed [" + output + "]" + "(" + toString() + ")");
			// The hook receives the ResponseTO, but its result is not used; the returned message
			// is always built from the raw body.
			getHookServiceStrategy().doPostReceive(responseTO);
			return MessageImpl.newInstance(output);			
		} catch (SocketTimeoutException toexc) {
			// SocketTimeoutException is caught before IOException, its superclass, and both are
			// wrapped as ERRRCV at stage 2.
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
	}

}
