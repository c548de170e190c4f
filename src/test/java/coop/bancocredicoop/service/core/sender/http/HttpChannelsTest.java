/*
 * Exercises the HTTP-based channels (the plain and ESB HttpChannel, CrecerXXI, EForms and
 * XMLChannel) against the HttpBackEnd stub. As the assertions show, the stub answers with
 * ResponseTO XML whose data is what it read: the path and query for a query-string request, or the
 * path, a space and the form body for a posted one. Each test builds a channel on the stub's port
 * and sends through a one-channel MessageSender. It then checks either what the back end read or
 * how a failure turns into a ServiceException.
 */
package coop.bancocredicoop.service.core.sender.http;

import static org.junit.Assert.*;

import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.XStreamSerializer;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.esb.integration.ESBRestParser;
import coop.bancocredicoop.service.core.request.Channel;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageBase;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.response.transformer.ESB2TXTMessageTransformer;
import coop.bancocredicoop.service.core.sender.EscapeCharacterXMLHookStrategy;
import coop.bancocredicoop.service.core.sender.crecerxxi.CrecerXXIChannel;
import coop.bancocredicoop.service.core.sender.host.HostChannel;
import coop.bancocredicoop.service.core.sender.socket.MessageSender;
import coop.bancocredicoop.services.interfaces.client.XMLChannel;
import coop.bancocredicoop.stubs.CoreHost;
import coop.bancocredicoop.stubs.HttpBackEnd;

import java.util.Arrays;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpChannelsTest {

	/**
	 * A new stub is started before each test and closed after it, so recorded state such as the
	 * last raw query never leaks between tests.
	 */
	private HttpBackEnd backEnd;

	@Before
	public void start() throws Exception {
		backEnd = new HttpBackEnd();
	}

	@After
	public void stop() {
		backEnd.close();
	}

	/**
	 * Wraps the one channel in a single-element list, so MessageSender has no other channel to
	 * fail over to and its errors surface directly.
	 */
	private static MessageBase send(Channel channel, Message message) throws ServiceException {
		return new MessageSender(Arrays.asList(channel)).send(message);
	}

	/** The text the back end read from the request, out of the ResponseTO XML it answered. */
	private static String readByBackEnd(MessageBase reply) {
		return XStreamSerializer.getInstance().deserializeResponse(reply.getText()).getData();
	}

	/**
	 * Sets the identificador that the CrecerXXI, EForms and XML channels place in the request
	 * path.
	 */
	private static Message message(String text, String identificador) {
		Message message = MessageImpl.newInstance(text);
		message.setIdentificador(identificador);
		return message;
	}

	private HttpChannel http(String path) {
		return new HttpChannel("127.0.0.1", backEnd.getPort(), 5, path);
	}

	@Test
	public void plainMessagesGoInTheQueryString() throws Exception {
		// Plain text goes under the default parameter "message"; the stub reports the decoded
		// query, so the space shows as is.
		assertEquals("/svc?message=hola mundo", readByBackEnd(send(http("/svc"), MessageImpl.newInstance("hola mundo"))));
		send(http("/svc"), MessageImpl.newInstance("1+1=2&3"));
		// The raw query shows that +, = and & are percent-encoded and cannot split the parameter:
		// "1+1=2&3" becomes message=1%2B1%3D2%263.
		assertEquals("message=1%2B1%3D2%263", backEnd.getLastRawQuery());
		Message query = MessageImpl.newInstance("a=1");
		query.setQueryMessage(true);
		query.setParseable(false);
		HttpChannel named = http("/svc");
		named.setParamName("q");
		// A query message's text becomes the query itself rather than the value of paramName, and
		// parseable=false is appended after it.
		assertEquals("/svc?a=1&parseable=false", readByBackEnd(send(named, query)));
		// The custom parameter name "q" applies only to a plain message.
		assertEquals("/svc?q=x", readByBackEnd(send(named, MessageImpl.newInstance("x"))));
	}

	@Test
	public void simpleAndNamedHttpMessages() throws Exception {
		SimpleHttpMessage get = SimpleHttpMessage.newInstance("cuenta");
		get.setServicio("/saldo");
		// A GET SimpleHttpMessage appends the servicio and then the text to the base path: /svc +
		// /saldo + /cuenta.
		assertEquals("/svc/saldo/cuenta", readByBackEnd(send(http("/svc"), get)));
		SimpleHttpMessage post = new SimpleHttpMessage();
		post.setPost();
		post.addParameter(new NameValuePair("cuenta", "42"));
		// After setPost, the parameters travel as a form body, which the stub reports after a
		// space.
		assertEquals("/svc cuenta=42", readByBackEnd(send(http("/svc"), post)));
		NamedHttpMessage named = NamedHttpMessage.newInstance("dni", "123");
		named.setPost();
		assertEquals("/svc dni=123", readByBackEnd(send(http("/svc"), named)));
	}

	@Test
	public void responseUnserializableOnReachesTheHookOffGivesTheBytes() throws Exception {
		final ResponseTO[] seen = new ResponseTO[1];
		HttpChannel channel = http("/svc");
		// With responseUnserializable left at its default, doPostReceive gets the deserialized
		// ResponseTO, as the first send shows.
		channel.setHookServiceStrategy(new HttpChannelHookStrategy() {
			public void doPostReceive(ResponseTO response) {
				seen[0] = response;
			}
		});
		send(channel, MessageImpl.newInstance("uno"));
		assertEquals("/svc?message=uno", seen[0].getData());
		channel.setResponseUnserializable(false);
		MessageBase raw = send(channel, MessageImpl.newInstance("dos"));
		// With deserialization off, the text is null and the data holds the raw reply bytes, read
		// back here as ISO-8859-1 to compare with the stub's XML.
		assertNull(raw.getText());
		assertEquals(HttpBackEnd.responseTO("/svc?message=dos"), new String((byte[]) raw.getData(), "ISO-8859-1"));
	}

	@Test
	public void xmlEscaperAndEscapingHookEscapeReplies() throws Exception {
		HttpChannel channel = http("/svc");
		channel.setXmlEscaper(XMLEscaper.getInstance());
		// escapeXStream maps each accented letter to a named entity and keeps its case: á gives
		// &aacute; and Ó gives &Oacute;.
		assertEquals("&aacute;&oacute;&Oacute;", XMLEscaper.getInstance().escapeXStream("\u00e1\u00f3\u00d3"));
		assertEquals("/svc?message=ma\u00f1ana", readByBackEnd(send(channel, MessageImpl.newInstance("ma\u00f1ana"))));
		try (CoreHost host = new CoreHost(0, false)) {
			HostChannel hostChannel = new HostChannel("127.0.0.1", host.getPort(), 5);
			hostChannel.setHookServiceStrategy(new EscapeCharacterXMLHookStrategy());
			// CoreHost upper-cases the request, and the escaping hook then turns the reply into
			// entities: "cañón & co" becomes "CAÑÓN & CO", then &Ntilde;, &Oacute; and &amp;.
			assertEquals("CA&Ntilde;&Oacute;N &amp; CO", send(hostChannel, MessageImpl.newInstance("ca\u00f1\u00f3n & co")).getText());
		}
	}

	@Test
	public void serverErrorsGiveStageTenOtherStatusesAConnectionError() throws Exception {
		try {
			send(http("/status/503"), MessageImpl.newInstance("x"));
			fail();
		} catch (ServiceException e) {
			// A 503 from the back end yields interaction stage 10.
			assertEquals(10, e.getInteractionStage());
		}
		try {
			send(http("/status/404"), MessageImpl.newInstance("x"));
			fail();
		} catch (ServiceException e) {
			// A 404 is not treated like a server error; it gives the generic connection error
			// 00205.
			assertEquals("ERROR-00205: Error al establecer la conexion con el canal.", e.getMessage());
		}
	}

	@Test
	public void proxyAuthenticationPassesWithTheGivenCredentials() throws Exception {
		// From here on, the stub refuses requests that lack these proxy credentials.
		backEnd.requireProxyCredentials("usuario", "clave");
		HttpChannel channel = http("/svc");
		ProxyHttpServerAutentication proxy = new ProxyHttpServerAutentication();
		proxy.setUser("usuario");
		proxy.setPassword("clave");
		channel.setHttpAutentication(proxy);
		assertEquals("/svc?message=hola", readByBackEnd(send(channel, MessageImpl.newInstance("hola"))));
		// The proxy object is held by reference, so changing its password affects the next send,
		// which must then fail with 00205.
		proxy.setPassword("otra");
		try {
			send(channel, MessageImpl.newInstance("hola"));
			fail();
		} catch (ServiceException e) {
			assertTrue(e.getMessage().startsWith("ERROR-00205"));
		}
	}

	@Test
	public void esbChannelSendsAFormParameterAndParsesWithESBRestParser() throws Exception {
		// Named in full because this ESB channel shares its simple name with the HttpChannel in
		// this package; it posts the text as the form parameter "message".
		coop.bancocredicoop.service.core.sender.esb.HttpChannel esb = new coop.bancocredicoop.service.core.sender.esb.HttpChannel("127.0.0.1", backEnd.getPort(), 5, "/esb");
		assertEquals("/esb message=hola", readByBackEnd(send(esb, MessageImpl.newInstance("hola"))));
		// Only with replaceParamName on does the configured name "pedido" replace "message".
		esb.setReplaceParamName(true);
		esb.setParamName("pedido");
		Message parsed = MessageImpl.newInstance("chau");
		parsed.setParser(new ESBRestParser());
		MessageBase reply = send(esb, parsed);
		assertNull(reply.getText());
		// With an ESBRestParser on the message, the reply XML comes back in getData and getText
		// stays null.
		assertEquals(HttpBackEnd.responseTO("/esb pedido=chau"), reply.getData());
	}

	@Test
	public void esbBackEndErrorsBecomeServiceExceptions() throws Exception {
		// This stub answers every request with a ResponseTO flagged as an error, carrying a
		// message and interaction stage 3.
		try (HttpBackEnd failing = new HttpBackEnd(request -> "<coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO>"
				+ "<message>ERR-0001 rechazado: " + request + "</message><error>true</error><interactionStage>3</interactionStage>"
				+ "</coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO>")) {
			Message message = MessageImpl.newInstance("hola");
			message.setParser(new ESBRestParser());
			send(new coop.bancocredicoop.service.core.sender.esb.HttpChannel("127.0.0.1", failing.getPort(), 5, "/esb"), message);
			fail();
		} catch (ServiceException e) {
			// The ServiceException takes both its message and its stage from the error ResponseTO.
			assertEquals("ERR-0001 rechazado: /esb message=hola", e.getMessage());
			assertEquals(3, e.getInteractionStage());
		}
	}

	@Test
	public void crecerXXIPutsIdentificadorAndTextInThePath() throws Exception {
		CrecerXXIChannel channel = new CrecerXXIChannel("127.0.0.1", backEnd.getPort(), 5, "/crecer");
		// The path is base/identificador/text: /crecer + /ID7 + /hola mundo.
		assertEquals("/crecer/ID7/hola mundo", readByBackEnd(send(channel, message("hola mundo", "ID7"))));
		Message query = message("a", "ID7");
		query.setQueryMessage(true);
		// A query message keeps the identificador in the path but moves the text into the query.
		assertEquals("/crecer/ID7?a", readByBackEnd(send(channel, query)));
	}

	@Test
	public void eFormsAndXmlChannelsSendTheirFormParameter() throws Exception {
		EFormsChannel eForms = new EFormsChannel("127.0.0.1", backEnd.getPort(), 5, "/forms");
		// EForms posts the text as inputXML under base/identificador, and getText returns the
		// stub's XML unparsed.
		assertEquals(HttpBackEnd.responseTO("/forms/F1 inputXML=<a/>"), send(eForms, message("<a/>", "F1")).getText());
		XMLChannel xml = new XMLChannel("127.0.0.1", backEnd.getPort(), 5, "/xml");
		// The hook adds the identificador to the path; the text is posted under the parameter name
		// that the stub records as ResquestTO.
		xml.setHookServiceStrategy(new PathWithIdentificadorHookStrategy());
		assertEquals("/xml/X9 ResquestTO=<b/>", readByBackEnd(send(xml, message("<b/>", "X9"))));
	}

	@Test
	public void esb2TxtTransformerGivesTheReplyData() throws Exception {
		HttpChannel channel = http("/svc");
		channel.setReceiverTransformer(new ESB2TXTMessageTransformer());
		// The transformer replaces the ResponseTO reply with its data, so getText holds what the
		// back end read.
		assertEquals("/svc?message=dato", send(channel, MessageImpl.newInstance("dato")).getText());
	}
}
