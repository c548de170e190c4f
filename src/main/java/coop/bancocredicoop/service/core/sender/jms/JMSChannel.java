package coop.bancocredicoop.service.core.sender.jms;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.service.core.request.ChannelImpl;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;

import java.util.Hashtable;
import java.util.Random;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * Clase que implementa el Channel para las conexiones del tipo JMS. Permite
 * poder encapsular las conexiones JMS.
 */
public class JMSChannel extends ChannelImpl {

	private static Logger logger = Logger.getLogger(JMSChannel.class);

	/** Conexión abierta.*/
	private QueueConnection conn;

	/** Session abierta, con la que se realizarán las operaciones.*/
	private QueueSession session;

	private Queue receiverQueue;

	private Queue senderQueue;

    /** Cola en la que se enviarán los mensajes.*/
	private String sendQueue;

    /** Cola en la que se recibirán los mensajes.*/
	private String replyQueue;

    /** Nombre del canal.*/
	private String name;

    /** Nombre del Manager de la cola.*/
	private String queueManagerName;

	private String correlationID;

    /**
     * Constructor.
     */
	public JMSChannel() {
		super();
	}

	/**
     * Constructor.
	 * @param sendQueue String
	 * @param replyQueue String
	 * @param name String
	 * @param queueManagerName String
     */
	public JMSChannel(String sendQueue, String replyQueue, String name, String
            queueManagerName, String host, int port, int timeout, String sinchronizedType){
		super(host, port, timeout,sinchronizedType);
		this.sendQueue = sendQueue;
		this.replyQueue = replyQueue;
		this.name = name;
		this.queueManagerName = queueManagerName;
	}

    /**
     * Setea la cola de envio de valor.
     * @param sendQueue String nombre de la cola de envio de mensajes.
     */
	public void setSendQueue(final String sendQueue) {
		this.sendQueue = sendQueue;
	}

    /**
     * Setea la cola de respuestas de valor.
     * @param replyQueue String nombre de la cola
     */
	public void setReplyQueue(final String replyQueue) {
		this.replyQueue = replyQueue;
	}

    /**
     * Setea el nombre del manager de la cola.
     * @param queueManagerName String
     */
	public void setQueueManagerName(final String queueManagerName) {
		this.queueManagerName = queueManagerName;
	}

	@SuppressWarnings("unchecked")
    public void open() throws ConnectionServiceException {
		QueueConnectionFactory qcf = null;
		try {
			Hashtable properties = new Hashtable();
			properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
			properties.put("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
			properties.put(Context.PROVIDER_URL, getHost()+":"+getPort());


			InitialContext iniCtx = new InitialContext(properties);


			qcf = (QueueConnectionFactory)iniCtx.lookup(getQueueManagerName());
			this.senderQueue = (Queue)iniCtx.lookup(getSendQueue());
			this.receiverQueue = (Queue)iniCtx.lookup(getReplyQueue());

			conn = qcf.createQueueConnection();
			session = conn.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
			conn.start();
			this.correlationID = createCorrelationID();
		} catch (Exception e) {
			logger.error("Error inicializando la coneccion ",e);
			throw new ConnectionServiceException("ERRCONN",e);
		}
	}

	@Override
    public void send(Message message) throws ServiceException{
		logger.debug("Session sen"+session.hashCode());
		try {
			QueueSender sender = session.createSender(senderQueue);
			TextMessage tm = session.createTextMessage(message.getText());
			tm.setJMSReplyTo(receiverQueue);
			tm.setJMSCorrelationID(correlationID);
			sender.send(tm);
			sender.close();
			logger.debug("Se ha enviado el mensaje [" + tm.getText() + "] id[" + tm.getJMSCorrelationID()+"]");
		} catch (JMSException e) {
			logger.error("Error enviando el mensaje ",e);
			ServiceException se = ExceptionFactory.createServiceException("ERROR-00205: "+ e.getMessage(), e);
			se.setInteractionStage(1);
			throw se;
		}
	}

	@Override
    public Message receive() throws ServiceException {
		try {
			logger.debug("Session rec"+session.hashCode());
			QueueReceiver receiver = session.createReceiver(receiverQueue,
					"JMSCorrelationID = '"+correlationID+"'");
            javax.jms.Message m = receiver.receive(getTransmitionTimeout());
			receiver.close();
			if (m instanceof TextMessage){
				TextMessage txt = (TextMessage) m;
				logger.debug("Se ha recibido el mensaje[" + txt.getText() + "] id[" +txt.getJMSCorrelationID()+"]");
				return MessageImpl.newInstance(txt.getText());
			}else{
				logger.debug("Se ha recibido un mensaje invalido. Message ["+m+"]");
				ServiceException se = ExceptionFactory.createServiceException("Se recibio un mensaje invalido.");
				se.setInteractionStage(2);
				throw se;
			}

		} catch (JMSException e) {
			logger.error("Error recibiendo el mensaje ",e);
			ServiceException se = ExceptionFactory.createServiceException(e.getMessage());
			se.setInteractionStage(2);
			throw se;
		}
	}

	/**
	 * Cierra la conexion.
	 */
	public void close() {
		try {
			// open() may have failed before creating them
			if (session != null) session.close();
			if (conn != null) conn.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	/**
     * Retorna el nombre de la cola de envio.
     * @return String el nombre de la cola
     */
	public String getSendQueue(){
		return sendQueue;
	}

	/**
     * Retorna el nombre de la cola de respuesta.
     * @return String el nombre de la cola
     */
	public String getReplyQueue(){
		return replyQueue;
	}

	/**
     * Retorna el nombre.
     * @return String
     */
	public String getName(){
		return name;
	}

	/**
     * Retorna el nombre del manager de la cola.
     * @return String el nombre del manager de la cola.
     */
	public String getQueueManagerName() {
		return queueManagerName;
	}

	private String createCorrelationID() {
		return Long.toHexString(new Random().nextLong());
	}
}
