package coop.bancocredicoop.service.core.sender.http;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.XStreamSerializer;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.service.core.request.ChannelImpl;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.exception.TransformerException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;

/**
 * 
 * Ejemplo de servicio configurado con HttpMessages:<br>
 * 
 * &lt;services class="coop.bancocredicoop.service.services.Service" msgFactory="coop.bancocredicoop.service.core.sender.http.SimpleHttpMessageFactory" channelClass="coop.bancocredicoop.service.core.sender.http.HttpChannel"&gt;<br>
 * 
 * <br> En el caso de un Servicio Crecer el channelClass deberia ser 
 * 	"coop.bancocredicoop.service.core.sender.http.HttpChannelCrecerXXI"
 * 
 * @see HttpChannelCrecerXXI
 *
 */
public class HttpChannel extends ChannelImpl {

	public final static String PARSEABLE_PARAM = "parseable";
	private boolean responseUnserializable = true;
	private String pathService;
	protected HttpClient sc;
	protected HttpMethod get;
	private String user = "";
	private String password = "";
	private int idleTimeout = 0;
	private String protocolMethod = "http://";
	private static Logger logger = Logger.getLogger(HttpChannel.class);
	private HttpAutentication httpAutentication = new NullAutentication();
	private XMLEscaper xmlEscaper = null;

	public HttpChannel() {
		super();		
	}
		
	public HttpChannel(String host, int port, int timeout) {
		super(host, port, timeout);		
	}


	/**
	 * 
	 * Crea un canal con HttpClient conectandose y enviando a <b>host=host, 
	 * port=port, timeout=timeout y con pathService=pathService </b>
	 * 
	 * @param host
	 * @param port
	 * @param timeout
	 * @param pathService
	 */
	public HttpChannel(String host, int port, int timeout, String pathService) {
		super(host, port, timeout);
		this.pathService = pathService;
	}

	/**
	 * Crea la instancia del HttpClient. Ver {@link ChannelImpl#open()}.
	 * 
	 * @see ChannelImpl#open()
	 */
	public void open() {		
		/*
		 * MultiThreadedHttpConnectionManager: <br>
		 * 
		 * An HttpConnectionManager that generates and maintains MultiThreaded 
		 * HttpConnections.
		 * Connections are pooled on a per host/port/protocol basis. This 
		 * manager also makes a best effort to enforce the maximum number of 
		 * connections based on the HttpConnectionManagerParams setMaxHostConnections, 
		 * setMaxTotalConnections limits. Since connections are created and 
		 * released by the application in a controlled fashion, this class can 
		 * enforce maximum connections limits. A ReferenceQueue and WeakReferences 
		 * are used to attempt to detect when connections are no longer referenced 
		 * by the current application layer. However, since there is still a chance 
		 * HttpConnections are lost before deregistered, maximum connections limits 
		 * might still be exceeded. 
		 */
		sc = new HttpClient(new MultiThreadedHttpConnectionManager());
		
		/*
		 * This option is equivalent to the "Connection Timeout" option of 
		 * IE browser.
		 */
		logger.debug("Seteando el ConnectionTimeout en " + this.getTimeout() + " y el SoTimeout en " + this.getTransmitionTimeout());
		sc.setConnectionTimeout(this.getTimeout());
		/*
		 * The timeout set by setSoTimeout value is equivalent to the 
		 * "Receive Timeout" option of IE browser. That refers to the timeout
		 * for client retrieving the data on the socket.
		 */
		sc.setTimeout(this.getTransmitionTimeout());
		sc.getHttpConnectionManager().getParams().setConnectionTimeout(this.getTimeout());
		sc.getHttpConnectionManager().getParams().setSoTimeout(this.getTransmitionTimeout());
		
		setAuthentication();
	}
		
	
	/**
	 * Setea los datos para la autenticacion. Es usado luego de haber 
	 * realizado la conexion. Ver {@link ProxyHttpServerAutentication} y
	 * {@link HttpAutentication}.
	 *
	 */
	protected void setAuthentication() {
		if(HttpServerAutentication.class.isInstance(httpAutentication)) {
			((HttpServerAutentication)httpAutentication).setHost(this.getHost());
			((HttpServerAutentication)httpAutentication).setPort(this.getPort());
		}
		httpAutentication.doAutentication(sc);
	}
	
	/**
	 * Envia el mensaje creando el HttpMethod correspondiente y ejecutandolo
	 * con el HttpClient.
	 * 
	 * @see HttpChannelHookStrategy
	 * @param message el mensaje a enviar
	 * @throws ServiceException
	 * 
	 * @see #createMethod(Message)
	 */
	public void send(Message message) throws ServiceException {
		try {			
			if(SimpleHttpMessage.class.isInstance(message))
				get = createSimpleMethod((SimpleHttpMessage)message);
			else
				get = createMethod(message);
			getHookServiceStrategy().doPreSend(message, get);
			sc.executeMethod(get);
			logger.debug("Sended ["+message.getText()+"](" +this.toString( )+ ")");
		}catch (HttpException e) {
			logger.error("Se produjo un error de formato en el mensaje enviado", e);
			throw new ConnectionServiceException("ERROR-72898: Error de formato en el mensaje enviado", e);
		}catch (ConnectTimeoutException e) {
			logger.error("Se ha superado el tiempo de espera",e);
			throw new ConnectionServiceException("ERROR-00205: Se ha superado el tiempo de espera",e);
		} catch (IOException e) {
			ServiceException iexc = ExceptionFactory.createServiceException("ERROR-00204: " + e.getMessage(), e);
			iexc.setErrorCode("ERRSND");
			iexc.setInteractionStage(1);
			logger.error("NO PUDO LLEVARSE A CABO EL ENVIO", e);
			throw iexc;

		} catch (TransformerException te) {
			ServiceException iexc = ExceptionFactory.createServiceException("ERROR-72898: InteractionTCPRA, NO PUDO LLEVARSE A CABO EL ENVIO", te);
			iexc.setErrorCode("ERRSND");
			iexc.setInteractionStage(1);
			logger.error("InteractionTCPRA, NO PUDO LLEVARSE A CABO EL ENVIO", te);
			throw iexc;

		} catch (IllegalStateException e){
			
			throw new ConnectionServiceException("ERROR-72898: Error de formato en el mensaje enviado", e);
		}
		
	}
	
	
	
	/**
	 * Si {@link #responseUnserializable} esta activo, hace el reverse
	 * ({@link XStreamSerializer#deserialize(String)}) de la respuesta
	 * obtenida en formato XML a un objeto {@link ResponseTO} y devuelve la
	 * respuesta como {@link Message}. Si no, devuelve los bytes obtenidos.
	 * @return Message
	 * @throws ServiceException
	 * 
	 * @see coop.bancocredicoop.crecerxxi.server.XStreamSerializer
	 * @see coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO
	 */
	public Message receive() throws ServiceException {
		String output=null;		
		try {
			if(get.getStatusCode()==HttpStatus.SC_OK ) {
				byte[] bytes=get.getResponseBody();
				if(isResponseUnserializable()) {
					output = new String(bytes,"ISO-8859-1");
					ResponseTO r=XStreamSerializer.getInstance().deserializeResponse(escapeXStream(output));
					logger.debug("Readed ["+ output+"]("+ this.toString( ) +")");
					getHookServiceStrategy().doPostReceive(r);
					return MessageImpl.newInstance(output);
				} else {
					return SimpleHttpMessage.newInstance(bytes);
				}
			} else {
				if ((get.getStatusCode() >= HttpStatus.SC_INTERNAL_SERVER_ERROR) && (get.getStatusCode()<=HttpStatus.SC_INSUFFICIENT_STORAGE)){
					ServiceException se = ExceptionFactory.createServiceException("Error interno del servidor. Por favor intente mas tarde");
					se.setInteractionStage(10);
					throw se;
				} else {
				throw new ConnectionServiceException("Se ha obtenido una respuesta HTML con codigo de error["+get.getStatusCode()+"]. Respuesta obtenida: [" + (output == null ?get.getStatusText():output) + "]");
				}
			}					
		} catch (SocketTimeoutException te) {				 
			logger.error("Se produjo un SocketTimeout en receive ", te);
			ServiceException iexc = ExceptionFactory.createServiceException("ERROR-00204: " + te.getMessage(), te);
			iexc.setInteractionStage(2);
			iexc.setErrorCode("ERRRCV");
			throw iexc;
		} catch (IOException e) {
			ServiceException iexc = ExceptionFactory.createServiceException("ERROR-00204: " + e.getMessage(), e);
			iexc.setErrorCode("ERRRCV");
			iexc.setInteractionStage(2);
			logger.error("NO PUDO LLEVARSE A CABO LA RECEPCION", e);
			throw iexc;
		} catch (TransformerException re) {
			ServiceException iexc = ExceptionFactory.createServiceException("ERROR-72898: falla la conversion de los datos", re);
			iexc.setErrorCode("ERRRCV");
			iexc.setInteractionStage(2);
			logger.error("InteractionTCPRA, NO PUDO LLEVARSE A CABO La transformacion de los datos ", re);
			throw iexc;
		}
	}

	/**
	 * Cierra y libera la conexion ({@link HttpMethod#releaseConnection()}).
	 * Se cierran las idleConnections ociosas desde hace {@link #idleTimeout}
	 * ms; con <b>0</b>, todas.
	 * @see org.apache.commons.httpclient.HttpClient#getHttpConnectionManager()
	 * @see org.apache.commons.httpclient.HttpConnectionManager#closeIdleConnections(long)
	 */
	public void close() {
		logger.info("Closing and releasing connections");
		if(get != null) {
			get.releaseConnection();
			sc.getHttpConnectionManager().closeIdleConnections(idleTimeout);			
			get= null;
			sc = null ;
			
		}
	}

	/**
	 * Devuelve el path del servicio Web.
	 * 
	 * @return java.lang.String - El path del Servicio que se quiere accèder
	 */
	public String getPathService() {
		return pathService;
	}

	/**
	 * Setea el path del servicio al que se desea accèder
	 * 
	 * @param pathService - path del servicio
	 */
	public void setPathService(String pathService) {
		this.pathService = pathService;
	}

	/**
	 * 
	 * Si la respuesta tiene un error provoca la excepcion correspondiente.
	 * 
	 * @param responseTO response message
	 * @throws ServiceException se lanza una excepcion con el error
	 * correspondiente.
	 */
	protected void getException(ResponseTO responseTO) throws ServiceException {
		if (responseTO.getInteractionStage() == -1  && !responseTO.hasError())
			return;

		int index=responseTO.getMessage() != null ? responseTO.getMessage().indexOf(" ") : -1;
		// si no existe el espacio en blanco, se toman los primeros 11 caracteres, o todos si son menos
		if (index == -1)
			index = 11;
		String errorCode ="";
			if (responseTO.getMessage() != null)
				errorCode =  responseTO.getMessage().substring(0,Math.min(index, responseTO.getMessage().length()));			
			else
				errorCode = "No se tiene ERRORCODE";
			ServiceException se = ExceptionFactory.createServiceException(responseTO.getMessage(),errorCode);

		se.setInteractionStage(responseTO.getInteractionStage());
		throw se;

	}


	/**
	 * Crea el HttpMethod necesario para enviar un mesaje basado en HTTP. El 
	 * method puede ser un POST o un GET.
	 * 
	 * @param message el Message a ser enviado
	 * @return HttpMethod basado en el message
	 */
	private HttpMethod createSimpleMethod(SimpleHttpMessage message) {
		String path = createHostPath() + getPathService() + message.getServicio();
		if(message.isPost()) {
			PostMethod post = new PostMethod(path);
			message.doParameter(post);
			return post;			
		} else {
			GetMethod get = new GetMethod(path);
			message.doParameter(get);
			return get;			
		}
	}

	/**
	 * Devuelve el metodo con el que se comunica a un servidor
	 * que escucha, por defecto es <b>http://</b>.
	 * 
	 * @return java.lang.String - El metodo de comunicacion soportado por el servicio
	 */
	public String getProtocolMethod() {
		return protocolMethod;
	}

	/**
	 * Setea el metodo con el que se comunica a un servidor que escucha, por 
	 * defecto es <b>http://</b>.
	 * 
	 * @param protocolMethod - el metodo de comunicacion a usar
	 */
	public void setProtocolMethod(String protocolMethod) {
		this.protocolMethod = protocolMethod;
	}

	/**
	 * Devuelve el nombre del del usuario para obtener los permisos
	 * de autenticacion si es que se requieren.
	 * <br>
	 * @return java.lang.String - el nombre del usuario 
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Setea el nombre del usuario para obtener los permisos
	 * de autenticacion si es que se requieren.
	 * <br>
	 * @param user java.lang.String - el nombre del usuario
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Devuelve el password del del usuario para obtener los permisos
	 * de autenticacion si es que se requieren.
	 * <br>
	 * @return java.lang.String - la clave o password del usuario
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Setea la password del del usuario para obtener los permisos
	 * de autenticacion si es que se requieren.
	 * <br>
	 * @param password java.lang.String - la clave o password del usuario
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Devuelve el HttpClient o "Cliente Http" usado por el canal http para 
	 * comunicarse con el servidor o servicio.
	 * 
	 * @return org.apache.commons.httpclient.HttpClient instancia del objeto
	 */
	public HttpClient getHttpClient() {
		return sc;
	}

	protected String createServicePath(Message message) throws URIException {
		StringBuffer path = new StringBuffer();
		path.append(getHookServiceStrategy().hookPathService(getPathService(),message));
		return path.toString();
	}

	protected String createHostPath() {
		return protocolMethod+getHost()+":"+getPort();
	}

	protected HttpMethod createMethod(Message message) throws URIException {
		String fullPath = getFullPath(message);
		logger.debug("Invocation data:" +fullPath+ " (" +toString()+ ")");
		return new PostMethod(fullPath);
	}

	protected String getFullPath(Message message) throws URIException {
		StringBuffer path=new StringBuffer();
		// A query message is the query string itself; any other text is one parameter's value.
		String encoded = message.isQueryMessage() ? encode(message.getText()) : URIUtil.encodeWithinQuery(message.getText(), "ISO-8859-1");
		path.append(getHookServiceStrategy().hookPathService(getPathService(),message));
		path.append("?");
		if(!message.isQueryMessage()) path.append(getParamName()+ "=");
		path.append(encoded);
		if(!message.isParseable())	path.append("&"+ PARSEABLE_PARAM +"=false" );
		return createHostPath() + path.toString();
	}

	protected String encode(String text) throws URIException {
		return URIUtil.encodePath(text, "ISO-8859-1" );
	}

	protected HttpMethod getHttpMethod() {
		return get;
	}

	public String toString( ) {
		return super.toString();
	}


	private String escapeXStream(String s){
		if(this.xmlEscaper == null) return s;
		return this.xmlEscaper.escapeXStream(s);
	}
	
	public XMLEscaper getXmlEscaper() {
		return xmlEscaper;
	}

	public void setXmlEscaper(XMLEscaper xmlEscaper) {
		this.xmlEscaper = xmlEscaper;
	}

	public boolean isResponseUnserializable() {
		return responseUnserializable;
	}

	public void setResponseUnserializable(boolean responseUnserializable) {
		this.responseUnserializable = responseUnserializable;
	}

	/**
	 * Setea el HttpAutentication. Por default es un 
	 * {@link NullAutentication}
	 * @param autentication the autentication to set.
	 */
	public void setHttpAutentication(HttpAutentication autentication) {
		httpAutentication = autentication;
	}
	
	/**
	 * Setea el idleTimeout. Implica cerrar las  idleConnections. Por defecto
	 * es <b>0</b>: al cerrar el canal se cierran todas.
	 * 
	 * @param idleTimeout The idleTimeout to set.
	 */
	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}
	
	/**
	 * Devuelve el timeout seteado para cerrar las {@link HttpConnection}
	 * que estan inactivas.
	 * @see #setIdleTimeout(int)
	 * @return Returns the idleTimeout.
	 */
	public int getIdleTimeout() {
		return idleTimeout;
	}
}
