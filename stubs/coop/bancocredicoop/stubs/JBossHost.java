/*
 * Stand-in for the JBoss server that JMSChannel talks to in production, which can't be had here.
 * It only starts the two served parts of that server on 127.0.0.1: a JNP naming server and an
 * ActiveMQ broker, binds the connection factory and the queues under the names it is given, and
 * answers each message on the first of them, the request queue, to its JMSReplyTo, with the same JMSCorrelationID and
 * the request's text in upper case.
 */
package coop.bancocredicoop.stubs;

import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.jnp.interfaces.NamingContext;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

public class JBossHost implements AutoCloseable {

	private final BrokerService broker = new BrokerService();
	private final NamingBeanImpl naming = new NamingBeanImpl();
	private final Main jnp = new Main();
	private final Connection connection;

	public JBossHost(String factoryName, String requestQueue, String... otherQueues) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(broker.getTransportConnectors().get(0).getConnectUri());

		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		naming.start();
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		jnp.setNamingInfo(naming);
		jnp.setBindAddress("127.0.0.1");
		jnp.setRmiBindAddress("127.0.0.1");
		jnp.setPort(0);
		jnp.setRmiPort(0);
		jnp.start();

		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		env.put(Context.PROVIDER_URL, "127.0.0.1:" + getPort());
		InitialContext context = new InitialContext(env);
		context.bind(factoryName, factory);
		for (String name : otherQueues) {
			bindQueue(context, name);
		}
		bindQueue(context, requestQueue);
		context.close();

		connection = factory.createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer replies = session.createProducer(null);
		session.createConsumer(new ActiveMQQueue(requestQueue.substring(requestQueue.lastIndexOf('/') + 1))).setMessageListener(message -> {
			try {
				TextMessage reply = session.createTextMessage(((TextMessage) message).getText().toUpperCase());
				reply.setJMSCorrelationID(message.getJMSCorrelationID());
				replies.send(message.getJMSReplyTo(), reply);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		connection.start();
	}

	private static void bindQueue(InitialContext context, String name) throws Exception {
		if (name.contains("/")) {
			try {
				context.createSubcontext(name.substring(0, name.lastIndexOf('/')));
			} catch (javax.naming.NameAlreadyBoundException e) {
				// made for another queue
			}
		}
		context.bind(name, new ActiveMQQueue(name.substring(name.lastIndexOf('/') + 1)));
	}

	/** The JNP naming port. */
	public int getPort() {
		return jnp.getPort();
	}

	public void close() throws Exception {
		connection.close();
		jnp.stop();
		UnicastRemoteObject.unexportObject(naming.getNamingInstance(), true);
		NamingContext.setLocal(null);
		broker.stop();
	}
}
