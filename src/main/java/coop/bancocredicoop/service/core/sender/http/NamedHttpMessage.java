/*
 * Builds an HTTP message from a text. For a POST the text goes out as a body parameter under a
 * configurable name, followed by any extra name/value pairs. For a GET the text is appended to the
 * method path. HttpChannel reaches these steps through the doParameter overloads when it sends a
 * SimpleHttpMessage.
 */
package coop.bancocredicoop.service.core.sender.http;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * Hereda de {@link SimpleHttpMessage}. Genera un http, el texto de el mensaje es usado
 * como parametro del {@link HttpMethod}.
 * 
 */
public class NamedHttpMessage extends SimpleHttpMessage {
	
	private static Logger logger = Logger.getLogger(NamedHttpMessage.class);
	protected String text;
	private String servicio;
	private Object object;
	private byte[] bytes;
	private boolean getMethod=true;
	/**
	 * Pairs are keyed by name, so adding a second pair with the same name replaces the first one.
	 */
	private Map parameters = new HashMap();
	private String namedParameter;
	
	private NamedHttpMessage(String namedParameter, String text) {
		this.namedParameter = namedParameter;
		this.text = text;
	}

	/**
	 * Uses "request" as the parameter name that carries the text.
	 */
	public static NamedHttpMessage newInstance(String request) {
		return new NamedHttpMessage("request",request);
	}

	public static NamedHttpMessage newInstance(String namedParameter,String request) {
		return new NamedHttpMessage(namedParameter,request);
	}

	
	/**
	 * The named text is always added first. The extra pairs follow in HashMap order, which has no
	 * fixed sequence.
	 */
	public HttpMethod doParameter(PostMethod method) {
		method.addParameter(this.namedParameter , this.getText());
		for (Iterator it = parameters.values().iterator(); it.hasNext();)
			method.addParameter((NameValuePair) it.next());
		return method;
	}

	public void addParameter(NameValuePair parameter) {
		parameters.put(parameter.getName(),parameter);
	}
	
	public String getServicio() {
		// An unset servicio returns an empty string, so the channel's path concatenation never
		// gets the word "null".
		return servicio !=null ? servicio : "";
	}

	public void setServicio(String servicio) {
		this.servicio = servicio;
	}
	
	/**
	 * Decodes with ISO-8859-1 and falls back to the platform charset only if that encoding is
	 * unsupported.
	 */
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
	 * Example: path "/svc" with text "abc" becomes "/svc/abc". A path of "/svc/" gives the same
	 * result, because no extra slash is added.
	 */
	public HttpMethod doParameter(GetMethod method) {
		String newPath = method.getPath() + getBarra(method.getPath()) + text;
		method.setPath(newPath);
		logger.debug("Invocando en  [" + newPath + "]");
		return method;
	}
	
	/**
	 * A null path also gets a slash.
	 */
	private String getBarra(String text) {
		return (text !=null && text.endsWith("/")) ? "" : "/" ;
	}
	
	public String getText() {
		return text;
	}
}
