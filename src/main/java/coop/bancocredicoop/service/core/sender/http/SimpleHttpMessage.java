package coop.bancocredicoop.service.core.sender.http;

import coop.bancocredicoop.service.core.request.Message;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Hereda de {@link Message}. Genera un http, el texto de el mensaje es usado
 * como parametro del {@link HttpMethod} luego de establecer la conexion. 
 */
public class SimpleHttpMessage extends Message {
	
	private String servicio;
	protected String text;
	private Object object;
	private byte[] bytes;
	private boolean getMethod=true;
	private Map parameters = new HashMap();
	
	public static SimpleHttpMessage newInstance(String request) {
		return new SimpleHttpMessage(request);
	}

	public static SimpleHttpMessage newInstance(byte[] response) {
		return new SimpleHttpMessage(response);
	}

	private SimpleHttpMessage(byte[] bytes) {
		this.bytes = bytes;
	}
	
	/**
	 * permite crear un mensaje simple con el metodo
	 * POST o GET sin utilizar la factoria
	 */
	public SimpleHttpMessage() {
		super();
	}

	private SimpleHttpMessage(String message) {
		this.text = message;
	}
	
	/**
	 * Agrega un parametro, usado solo si el mensaje es POST
	 * @see #doParameter(PostMethod)
	 * @param parameter
	 */
	public void addParameter(NameValuePair parameter) {
		parameters.put(parameter.getName(),parameter);
	}
	
	/**
	 * Devuelve <b>nombreServicio</b> del servicio a tomar, que se agrega
	 * al path del servicio del canal.
	 * @return servicio
	 */
	public String getServicio() {
		return servicio !=null ? servicio : "";
	}

	/**
	 * Setea el <b>nombreServicio</b> del servicio, que se agrega
	 * al path del servicio del canal.
	 * @param servicio
	 */
	public void setServicio(String servicio) {
		this.servicio = servicio;
	}

	
	
	public String getDataAsString() {
		try {
			return new String(bytes,"ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	public Object getData() {
		if(bytes != null)
			return bytes ;
		else
			return super.getData();
	}
	
	
	
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
	
	/**
	 * setea que el mensaje enviado es un POST
	 */
	public void setPost() {
		getMethod = false;
	}

	public boolean isGet() {
		return getMethod;
	}

	public boolean isPost() {
		return !isGet();
	}

	/**
	 * devuelve el mensaje pasado por el constructor
	 */
	public String getText() {
		return text;
	}	
	
	/**
	 * @param method
	 * @return method in case of POST, use the parameters setted or if no one parameter is specified 
	 * use {@link #doParameter(GetMethod)} to define it	 
	 */
	public HttpMethod doParameter(PostMethod method) {
		if(parameters.size() > 0 ) {
			Iterator it = parameters.values().iterator();
			while(it.hasNext()) {
				NameValuePair param = (NameValuePair)it.next();
				method.addParameter(param);
			}
		}else {
			String newPath = method.getPath() + getBarra(method.getPath()) + text;
			method.setPath(newPath);
		}
		return method;
	}

	
	/**
	 * @param method
	 * @return method defining the path
	 */
	public HttpMethod doParameter(GetMethod method) {
		String newPath = method.getPath() + getBarra(method.getPath()) + text;
		method.setPath(newPath);
		return method;
	}
	
	private String getBarra(String text) {
		return (text !=null && text.endsWith("/")) ? "" : "/" ;
	}
	
}
