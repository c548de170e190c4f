/*
 * Talks to a host backend over a plain TCP socket and reads one line per reply. open connects with
 * both a connect timeout and a read timeout, send writes the message text plus the end
 * punctuation, and receive reads a single line. doAfterReceive then checks that line: it strips
 * the OK prefix and passes the rest through the post-receive hook, or it maps a backend error
 * prefix to an interaction stage. All these methods share the socket field, so open must run
 * before send, receive or getSocket, and close releases it.
 */
package coop.bancocredicoop.service.core.sender.host;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.service.core.request.ChannelImpl;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.exception.TransformerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class HostChannel extends ChannelImpl {
	private static Logger logger = Logger.getLogger(HostChannel.class);

	/**
	 * The backend sends these reply prefixes on failure, and doAfterReceive uses them to pick the
	 * interaction stage of the error.
	 */
	private static final String BACKEND_ERR_TP_STARTED_STR = "ERTP_STARTED";

	private static final String BACKEND_ERR_ALLOCATE_STR = "ERALLOCATE";

	private static final String BACKEND_ERR_SEND_STR = "ERSEND_DATA";

	private Socket sc;

	public HostChannel() {

	}

	public HostChannel(String host, int port, String sinchronizedType) {
		super(host, port, sinchronizedType);
	}

	public HostChannel(String host, int port, String sinchronizedType, int timeout) {
		super(host, port, sinchronizedType, timeout);
	}

	public HostChannel(String host, int port, int timeout) {
		super(host, port, timeout);
	}

	protected String getSocket() {
		return sc.getInetAddress() + ":" + sc.getPort();
	}

	public void open() throws ConnectionServiceException {
		InetSocketAddress inetSocketAddress = createAddress();
		sc = new Socket();
		try {
			logger.debug("Setting socket soTimeout: " + getTransmitionTimeout()
					+ " - timeout: " + getTimeout());
			// The read timeout is set before connecting, so it already applies to the first read;
			// getTimeout bounds only the connect.
			sc.setSoTimeout(getTransmitionTimeout());
			sc.connect(inetSocketAddress, getTimeout());
		} catch (IOException e) {// Wrapper
			// Connection failures carry code ERRCONN at stage 0, the earliest stage.
			ConnectionServiceException iexc = new ConnectionServiceException(e.getMessage(), "ERRCONN");
			iexc.initCause(e);
			iexc.setInteractionStage(0);
			logger.info("Error al querer abrir el canal", e);
			throw iexc;
		}
	}

	protected InetSocketAddress createAddress() {
		return new InetSocketAddress(getHost(), getPort());
	}

	public void send(Message message) throws ServiceException {
		try {
			// The end punctuation is appended to the text before writing; I/O failures become
			// ERRSND at stage 1.
			sendData(message.getText() + getEndPuntuation());
			logger.debug("Sended [" + message.getText() + "]" + "(" + sc + ")");
		} catch (IOException e) {
			ServiceException iexc = ExceptionFactory.createServiceException(
					"ERROR-00205: " + e.getMessage(), "ERRSND");
			iexc.initCause(e);
			iexc.setInteractionStage(1);
			logger.error("NO PUDO LLEVARSE A CABO EL ENVIO", e);
			throw iexc;
		}
	}

	public Message receive() throws ServiceException {
		return MessageImpl.newInstance(receiveData());
	}

	public Message doAfterReceive(Message receivedMessage)
			throws ServiceException {
		try {
			String output = receivedMessage.getText();
			// A null text means the stream ended before any line arrived, and it is reported as
			// ERRRCV at stage 2.
			if (output == null) {
				logger.error("NO HAY DATOS RECIBIDOS SE RECIBIO [null]");
				ServiceException iexc = ExceptionFactory.createServiceException(
						"ERRRCV no se obtuvo ningun dato del conector",
						"ERRRCV");
				iexc.setInteractionStage(2);
				iexc.initCause(new Exception("No se han recibido datos"));
				throw iexc;
			}
			logger.debug("Readed [" + output + "]" + "(" + sc + ")");
			// A successful reply starts with OK, which is cut off before the hook runs: OK0012ABC
			// becomes 0012ABC. The parseable, identifier and query flags of the received message
			// are copied onto the hooked one.
			if (output.startsWith("OK")) {
				Message message = getHookServiceStrategy().doPostReceive(MessageImpl
						.newInstance(output.substring(2)));
				message.setParseable(receivedMessage.isParseable());	
				message.setIdentificador(receivedMessage.getIdentificador());
				message.setQueryMessage(receivedMessage.isQueryMessage());
				return message;				
			} else {
				ServiceException iexc = ExceptionFactory.createServiceException(
						"APPC ERROR: " + output, "ERRRCV");
				// ERTP_STARTED or ERALLOCATE gives stage 4, ERSEND_DATA gives stage 5, and any
				// other text gives stage 6.
				if (output.startsWith(BACKEND_ERR_TP_STARTED_STR)
						|| output.startsWith(BACKEND_ERR_ALLOCATE_STR))
					iexc.setInteractionStage(4);
				else if (output.startsWith(BACKEND_ERR_SEND_STR))
					iexc.setInteractionStage(5);
				else
					iexc.setInteractionStage(6);
				throw iexc;
			}
		} catch (TransformerException re) {
			ServiceException iexc = ExceptionFactory.createServiceException(re, "ERRRCV", 2);
			iexc.initCause(re);
			logger.error("FALLA LA CONVERSION DE DATOS RECIBIDOS", re);
			throw iexc;
		}
	}

	private boolean sendData(String data) throws ServiceException, IOException {
		// The writer uses the platform default charset and is only flushed, not closed, so the
		// socket stays open for the reply.
		OutputStreamWriter stream = new OutputStreamWriter(sc.getOutputStream());
		stream.write(data);
		stream.flush();
		return true;
	}

	public String toString() {
		return super.toString();
	}

	private String receiveData() throws ServiceException {
		BufferedReader br = null;
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(sc.getInputStream());
			br = new BufferedReader(isr);
			// readLine returns the text up to the first line terminator, or null if the stream
			// ends first.
			return br.readLine();
		} catch (IOException e) {
			throw ExceptionFactory.createServiceException(e, "ERRRCV", 2);
		} finally {
			// Closing the reader closes the socket's input stream, and by the Socket contract that
			// closes the socket too, so one connection serves one reply.
			if (br != null) {
				try {
					isr.close();
					br.close();
				} catch (IOException e) {
					// Se ignora
				}
			}
		}

	}

	public void close() {
		try {
			// The field is cleared even when close fails, so a second call to close does nothing.
			if (sc != null) {
				sc.close();
				sc = null;
			}
		} catch (IOException e) {
			sc = null;
			logger.error("Error cerrando el canal " + e.getMessage());
		}
	}
}
