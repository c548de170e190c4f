/*
 * Exchanges text messages with an MQ queue manager in request and reply form. open connects
 * through MQFactory. send puts the text on the send queue, names the reply queue as reply-to, and
 * keeps the message it put. receive waits on the reply queue for a message whose correlation id
 * equals the message id of that kept message, for at most the transmission timeout. Calls must run
 * open, send, receive, close. Queue names, channel name and manager name come from JMSChannel, but
 * open, send, receive and close are replaced by MQ calls.
 */
package coop.bancocredicoop.service.core.sender.mqseries;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.jms.JMSChannel;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Clase que implementa la interface Channel. Permite poder encapsular la
 * conexion de MQ y asi poder intercambiar mensajes con el service.
 */
public class MQChannel extends JMSChannel {

	private static Logger logger = Logger.getLogger(MQChannel.class);

    /** Administrado de colas.*/
	private MQQueueManager queueManager;

    /** Mensaje enviado.*/
	private MQMessage messageSended;

	/**
     * Constructor.
     */
	public MQChannel(){
		super();
	}

	/**
     * Constructor.
	 * @param sendQueue String
	 * @param replyQueue String
	 * @param name String
	 * @param queueManagerName String
     */
	public MQChannel(String sendQueue, String replyQueue, String name, String queueManagerName,
            String host, int port,int timeout, String sinchronizedType){
		super(sendQueue, replyQueue, name, queueManagerName, host, port, timeout, sinchronizedType);
	}

    /*******************************************************************************
     ******************************** Métodos  *************************************
     *******************************************************************************/

	@Override
    public void open() throws ConnectionServiceException {
		// Reuses a connected manager, so repeated opens do not reconnect. A manager that has
		// disconnected, including after close, is replaced by a new connection.
		if (queueManager == null || !queueManager.isConnected()){
			try {
				queueManager = MQFactory.createConnection(this);
			} catch (MQException e) {
				throw new ConnectionServiceException("ERROR-00203 "+e.getMessage(),"ERRCONN");
			}
		}
	}

	@Override
    public void send(Message message) throws ServiceException {
		// Opens the queue for output, and the call fails when the queue manager is shutting down.
		int openOptions = MQC.MQOO_OUTPUT + MQC.MQOO_FAIL_IF_QUIESCING;

		try {
			MQQueue inputQueue = queueManager.accessQueue(getSendQueue(), openOptions);
		
			MQMessage message2send = new MQMessage();

			// With MQMI_NONE, the queue manager generates a fresh message id at put and writes it
			// back into this object; receive later uses that id.
			message2send.messageId = MQC.MQMI_NONE;
			message2send.correlationId = MQC.MQMI_NONE;
			// Tells the receiving side which queue the reply should go to.
			message2send.replyToQueueName = getReplyQueue();
			try {
				message2send.writeString(message.getText());
			
				MQPutMessageOptions pmo = new MQPutMessageOptions();
				inputQueue.put(message2send, pmo);
				// Stored only after a successful put, so receive always correlates with the last
				// message actually sent.
				this.messageSended = message2send;
			} finally {
				// The queue handle is released even when writing or putting fails.
				inputQueue.close();
			}
			logger.debug("Sended ["+message.getText()+"]"+"("+this.queueManager+")");
		} catch (MQException e) {
			throw new ConnectionServiceException("ERROR-00203 "+e.getMessage(),"ERRCONN");
		} catch (IOException e){
			throw new ConnectionServiceException(e.getMessage(),"ERRCONN");
		}
	}

	@Override
    public Message receive() throws ServiceException{
		// entrada segun definicion de la cola, consulta y fallo si el manager se detiene
		int openOptions = MQC.MQOO_INPUT_AS_Q_DEF + MQC.MQOO_INQUIRE + MQC.MQOO_FAIL_IF_QUIESCING;
		String msgText = null;
		try {
			// Abrir el Queue donde van las respuestas 
    		MQQueue replyQueue = queueManager.accessQueue(getReplyQueue(), openOptions, null, null, null);
    		MQMessage retrievedMessage = new MQMessage();
			// Only a reply whose correlation id equals the id generated for the last send is taken
			// from the queue.
			retrievedMessage.correlationId = this.messageSended.messageId;

			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// Waits up to waitInterval milliseconds, converts the data to the local character set,
			// and fails if the manager is shutting down. When nothing matches in time, get throws
			// an MQException, which is reported below with ERROR-00206.
			gmo.options = MQC.MQGMO_WAIT + MQC.MQGMO_CONVERT	+ MQC.MQGMO_FAIL_IF_QUIESCING;
			gmo.waitInterval = getTransmitionTimeout();
			try {
				replyQueue.get(retrievedMessage, gmo);
			} finally {
				replyQueue.close();
			}

			int msglen = retrievedMessage.getMessageLength();
			// Reads the whole message body as one string.
			msgText = retrievedMessage.readString(msglen);
			// For example, "OFSERROR_TIMEOUT x" becomes "ERROR-00004 OFSERROR_TIMEOUT x"; any
			// other text is returned unchanged.
			if (msgText.startsWith("OFSERROR_TIMEOUT") || msgText.startsWith("OFSERROR_PROCESS")){
				msgText = "ERROR-00004 "+msgText;
			}
		} catch (MQException e) {
			ServiceException se = ExceptionFactory.createServiceException("ERROR-00206",e.getMessage());
			// Stage 2 marks the failure as happening while receiving.
			se.setInteractionStage(2);
			throw se;
		} catch (IOException e) {
			ServiceException se = ExceptionFactory.createServiceException(e.getMessage());
			se.setInteractionStage(2);
			throw se;
		}
		logger.debug("Readed ["+msgText+"]"+"("+this.queueManager+")");

		return MessageImpl.newInstance(msgText);
	}

	@Override
    public void close() {
		try {
			if (queueManager != null) {
				// Disconnects before closing. The field is not cleared, so a later open sees a
				// disconnected manager and connects again. MQ errors are only logged.
				queueManager.disconnect();
			    queueManager.close();
			}
		} catch (MQException e) {
			logger.info("Problemas al tratar de desconectar con el Queque manager "+toString());
		}
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
	@Override
    public String toString() {
		return super.toString();
	}

}
