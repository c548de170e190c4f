/*
 * Tests typed sending. Request classes become fixed-width text, the text goes over a host channel
 * or HTTP, and replies are read back into annotated Response classes. A CoreHost is started before
 * each test and closed after it, and the HTTP tests open their own HttpBackEnd whose reply comes
 * from a lambda. The cases cover plain text, a typed round trip, host errors, short and
 * non-numeric replies, XML replies read through ESBRestParser, a reply flagged as an error, and an
 * AnnotatedRequest sent through MessageSender.
 */
package coop.bancocredicoop.common.annotation.sender;

import static org.junit.Assert.*;

import coop.bancocredicoop.common.annotation.AnnotatedRequest;
import coop.bancocredicoop.common.annotation.AnnotationProcessor;
import coop.bancocredicoop.common.annotation.MessageField;
import coop.bancocredicoop.common.annotation.Request;
import coop.bancocredicoop.common.annotation.Response;
import coop.bancocredicoop.common.annotation.request.MessageClassCreator;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.common.exception.WrongDataException;
import coop.bancocredicoop.crecerxxi.server.XStreamSerializer;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.esb.integration.ESBRestParser;
import coop.bancocredicoop.service.core.request.Channel;
import coop.bancocredicoop.service.core.sender.host.HostChannel;
import coop.bancocredicoop.service.core.sender.http.HttpChannel;
import coop.bancocredicoop.service.core.sender.socket.MessageSender;
import coop.bancocredicoop.stubs.CoreHost;
import coop.bancocredicoop.stubs.HttpBackEnd;

import java.util.Arrays;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TypedSendTest {

	/**
	 * Its text is codigo in 4 columns followed by getCuenta in 6, so Consulta("ab", "42") sends
	 * "ab  42    "; only the getter of cuenta is annotated.
	 */
	public static class Consulta implements Request {
		@MessageField(order = 1, length = 4)
		String codigo;
		private final String cuenta;

		Consulta(String codigo, String cuenta) {
			this.codigo = codigo;
			this.cuenta = cuenta;
		}

		@MessageField(order = 2, length = 6)
		public String getCuenta() {
			return cuenta;
		}

		public String getIdentificador() {
			return "CONS";
		}
	}

	/**
	 * Read from 10 columns: 4 for codigo, then 6 parsed as an int for cuenta.
	 */
	public static class Saldo implements Response {
		@MessageField(order = 1, length = 4)
		String codigo;
		@MessageField(order = 2, length = 6)
		int cuenta;
	}

	/**
	 * Its text is "77" padded to 5 columns, "77   ".
	 */
	public static class ConsultaAnotada extends AnnotatedRequest {
		@MessageField(order = 1, length = 5)
		String cuenta = "77";
	}

	private CoreHost host;
	private AnnotationMessageSender overHost;

	@Before
	public void start() throws Exception {
		host = new CoreHost(0, false);
		overHost = new AnnotationMessageSender(Arrays.<Channel>asList(new HostChannel("127.0.0.1", host.getPort(), 5)));
	}

	@After
	public void stop() throws Exception {
		host.close();
	}

	/** A back end whose ResponseTO data is the XML of what the function makes of the form value sent. */
	private static HttpBackEnd backEnd(Function<String, Object> data) throws Exception {
		XStreamSerializer xml = XStreamSerializer.getInstance();
		// The function gets what follows the first '='; when there is no '=', indexOf gives -1 and
		// the whole request is passed on.
		return new HttpBackEnd(request -> HttpBackEnd.responseTO(xml.serializeResponse(data.apply(request.substring(request.indexOf('=') + 1)))));
	}

	@Test
	public void textInTextOut() throws Exception {
		// Expects the host to return the text upper-cased.
		assertEquals("HOLA", overHost.send("hola"));
	}

	@Test
	public void typedRequestAndReplyOverTheHost() throws Exception {
		// Sends "ab  42    " and expects the reply to read as codigo "AB" and cuenta 42.
		Saldo saldo = (Saldo) overHost.send(new Consulta("ab", "42"), Saldo.class);
		assertEquals("AB", saldo.codigo);
		assertEquals(42, saldo.cuenta);
		try {
			overHost.send(new Consulta("err", "1"), Saldo.class);
			fail();
		} catch (ServiceException e) {
			// The expected message is the request text upper-cased: "err" fills 3 of 4 columns and
			// "1" is padded to 6.
			assertEquals("ERR 1     ", e.getMessage());
		}
		try {
			// "x" comes back in the int column, so the expected cause is WrongDataException from
			// MessageClassCreator.
			overHost.send(new Consulta("ab", "x"), Saldo.class);
			fail();
		} catch (ServiceException e) {
			assertEquals("Error al parsear el mensaje de vuelta", e.getMessage());
			assertTrue(e.getCause() instanceof WrongDataException);
		}
	}

	@Test(expected = WrongDataException.class)
	public void aReplyTooShortForTheClassIsWrongData() throws Exception {
		AnnotationProcessor processor = new AnnotationProcessor().addCreator(new MessageClassCreator());
		processor.setClassToReturn(Saldo.class);
		// Two characters cannot fill the 4-column codigo field.
		processor.process("AB");
	}

	@Test
	public void typedReplyReadThroughTheESBParser() throws Exception {
		try (HttpBackEnd backEnd = backEnd(String::toUpperCase)) {
			AnnotationMessageSender sender = new AnnotationMessageSender(Arrays.<Channel>asList(
					new coop.bancocredicoop.service.core.sender.esb.HttpChannel("127.0.0.1", backEnd.getPort(), 5, "/esb")));
			Saldo saldo = (Saldo) sender.send(new Consulta("cd", "7"), Saldo.class, new ESBRestParser());
			assertEquals("CD", saldo.codigo);
			assertEquals(7, saldo.cuenta);
			// With the last argument false, the result's toString with spaces removed is expected
			// to be "CD7".
			assertEquals("CD7", sender.send(new Consulta("cd", "7"), Saldo.class, new ESBRestParser(), false).toString().replace(" ", ""));
		}
	}

	@Test
	public void notAnnotatedReplyFlaggedAsErrorIsRefused() throws Exception {
		// Replies with a ResponseTO that has error set and message "sin saldo"; the test expects
		// that message after a prefix.
		try (HttpBackEnd backEnd = new HttpBackEnd(request -> "<" + ResponseTO.class.getName() + "><message>sin saldo</message><error>true</error></"
				+ ResponseTO.class.getName() + ">")) {
			AnnotationMessageSender sender = new AnnotationMessageSender(Arrays.<Channel>asList(new HttpChannel("127.0.0.1", backEnd.getPort(), 5, "/svc")));
			sender.send(new Consulta("cd", "7"), Saldo.class, new ESBRestParser(), false);
			fail();
		} catch (ServiceException e) {
			assertEquals("Error al invocar el servicio sin saldo", e.getMessage());
		}
	}

	@Test
	public void annotatedRequestThroughMessageSender() throws Exception {
		// The lambda parses the trimmed form value as an int and returns a Saldo holding it.
		try (HttpBackEnd backEnd = backEnd(cuenta -> {
			Saldo saldo = new Saldo();
			saldo.cuenta = Integer.parseInt(cuenta.trim());
			return saldo;
		})) {
			MessageSender sender = new MessageSender(Arrays.asList(
					new coop.bancocredicoop.service.core.sender.esb.HttpChannel("127.0.0.1", backEnd.getPort(), 5, "/esb")));
			ConsultaAnotada consulta = new ConsultaAnotada();
			consulta.setParser(new ESBRestParser());
			assertEquals(77, ((Saldo) sender.send(consulta, Saldo.class)).cuenta);
			// Without a parser the send is expected to fail with the error code asserted below.
			consulta.setParser(null);
			try {
				sender.send(consulta, Saldo.class);
				fail();
			} catch (ServiceException e) {
				assertEquals("ERROR-72898: ", e.getErrorCode());
			}
		}
	}
}
