/*
 * Tests the queue-based channels. JMSChannel runs against the JBossHost stub, which publishes a
 * connection factory and queues through naming. MQChannel and MQPoolableChannel run against queue
 * managers whose requests are answered by the responder thread. The responder echoes each request
 * in upper case and copies the request's message id into the reply's correlation id, which is how
 * the channels match replies. Further checks cover timeouts, unanswered queues and an unreachable
 * naming server.
 */
package coop.bancocredicoop.service.core.sender.jms;

import static org.junit.Assert.*;

import com.ibm.mq.MQC;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.service.core.request.Channel;
import coop.bancocredicoop.service.core.request.MQPoolableChannel;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.mqseries.MQChannel;
import coop.bancocredicoop.service.core.sender.socket.MessageSender;
import coop.bancocredicoop.stubs.JBossHost;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class QueueChannelsTest {

	private static String send(Channel channel, String text) throws ServiceException {
		return new MessageSender(Arrays.asList(channel)).send(MessageImpl.newInstance(text)).getText();
	}

	/**
	 * fail throws an AssertionError, which this catch does not take, so a send that succeeds fails
	 * the test; the final return only satisfies the compiler.
	 */
	private static ServiceException failure(Channel channel, String text) {
		try {
			fail("sent: " + send(channel, text));
		} catch (ServiceException e) {
			return e;
		}
		return null;
	}

	@Test
	public void jmsRequestReplyThroughJBossNaming() throws Exception {
		try (JBossHost host = new JBossHost("ConnectionFactory", "queue/REQ", "queue/REP", "queue/IDLE")) {
			JMSChannel channel = new JMSChannel("queue/REQ", "queue/REP", "jms", "ConnectionFactory", "127.0.0.1", host.getPort(), 5, "");
			// The stub's replier upper-cases the request.
			assertEquals("HOLA JMS", send(channel, "hola jms"));
			// one open channel, several exchanges: each reply reaches its own receive
			channel.open();
			for (String text : new String[] { "uno", "dos", "tres" }) {
				channel.send(MessageImpl.newInstance(text));
				assertEquals(text.toUpperCase(), channel.receive().getText());
			}
			channel.close();
			// channels opened in the same millisecond get different correlation ids
			Method correlationID = JMSChannel.class.getDeclaredMethod("createCorrelationID");
			correlationID.setAccessible(true);
			assertNotEquals(correlationID.invoke(channel), correlationID.invoke(channel));
			// Requests put on queue/IDLE get no reply here, so with a timeout of 1 the receive
			// ends in the invalid-message error at stage 2.
			channel.setSendQueue("queue/IDLE");
			channel.setTransmitionTimeout(1);
			ServiceException e = failure(channel, "nadie contesta");
			assertEquals("Se recibio un mensaje invalido.", e.getMessage());
			assertEquals(2, e.getInteractionStage());
		}
	}

	@Test
	public void jmsNamingServerDownIsAConnectionError() throws Exception {
		int port;
		// Binds an ephemeral port and closes it at once, leaving a port where nothing listens.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		JMSChannel channel = new JMSChannel("queue/REQ", "queue/REP", "jms", "ConnectionFactory", "127.0.0.1", port, 1, "");
		assertEquals("ERROR-00205: Error al establecer la conexion con el canal.", failure(channel, "x").getMessage());
	}

	/** The host's part: answers each request on the queue, in upper case, after a delay. */
	private static Thread responder(String queueManager, String queue, long delay) {
		Thread thread = new Thread(() -> {
			MQQueueManager manager = new MQQueueManager(queueManager);
			try {
				while (true) {
					MQMessage request = new MQMessage();
					MQGetMessageOptions options = new MQGetMessageOptions();
					// MQGMO_WAIT with a waitInterval of 10000 ms blocks each get for up to ten
					// seconds; an exception from get ends the loop.
					options.options = MQC.MQGMO_WAIT;
					options.waitInterval = 10000;
					manager.accessQueue(queue, 0).get(request, options);
					Thread.sleep(delay);
					MQMessage reply = new MQMessage();
					// Copying the request's message id into the correlation id is what lets the
					// requesting channel pick out this reply.
					reply.correlationId = request.messageId;
					reply.writeString(request.readString(request.getMessageLength()).toUpperCase());
					MQQueue replies = manager.accessQueue(request.replyToQueueName, MQC.MQOO_OUTPUT);
					replies.put(reply, new MQPutMessageOptions());
				}
			} catch (Exception e) {
				// no more requests
			}
		});
		// A daemon thread, so a responder still blocked in get cannot keep the JVM alive after the
		// tests.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Test
	public void mqRequestReplyByCorrelationId() throws Exception {
		responder("QM1", "REQ", 0);
		MQChannel channel = new MQChannel("REQ", "REP", "SVRCONN", "QM1", "127.0.0.1", 1414, 5, "");
		assertEquals("CONSULTA", send(channel, "consulta"));
		// A reply starting with OFSERROR_ comes back as text with ERROR-00004 put in front, not as
		// an exception.
		assertEquals("ERROR-00004 OFSERROR_TIMEOUT X", send(channel, "ofserror_timeout x"));
		// No responder reads the NOBODY queue, so with a timeout of 1 the channel fails with
		// ERROR-00206 at stage 2.
		MQChannel unanswered = new MQChannel("NOBODY", "REP", "SVRCONN", "QM1", "127.0.0.1", 1414, 1, "");
		ServiceException e = failure(unanswered, "x");
		assertEquals("ERROR-00206", e.getMessage());
		assertEquals(2, e.getInteractionStage());
	}

	@Test
	public void pooledMqChannelsWaitTheirWholeTimeout() throws Exception {
		// Each reply lags 2300 ms, so these sends pass only if the pooled channel keeps waiting
		// beyond that, under its timeout of 4.
		responder("QM2", "REQ", 2300);
		MQPoolableChannel channel = new MQPoolableChannel("REQ", "REP", "SVRCONN", "QM2", "127.0.0.1", 1414, 4, "");
		MessageSender sender = new MessageSender(Arrays.asList(channel));
		assertEquals("UNO", sender.send(MessageImpl.newInstance("uno")).getText());
		assertEquals("ERROR-00004 OFSERROR_PROCESS", sender.send(MessageImpl.newInstance("ofserror_process")).getText());
	}
}
