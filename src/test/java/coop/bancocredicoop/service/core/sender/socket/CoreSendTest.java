/*
 * Tests the socket-level channels against the CoreHost stub, which upper-cases each request and
 * can speak EBCDIC. The tests cover how MessageSender fails over between channels and stays on the
 * one that answered, how host error replies map to interaction stages, asynchronous sends, pooled
 * channels, the request and reply transformers, and the Packet wire format. A fresh host is
 * started and closed around each test.
 */
package coop.bancocredicoop.service.core.sender.socket;

import static org.junit.Assert.*;

import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.service.core.request.Channel;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.request.PoolableChannel;
import coop.bancocredicoop.service.core.request.transformer.Base64SenderTransformer;
import coop.bancocredicoop.service.core.request.transformer.EBCDICSenderTransformer;
import coop.bancocredicoop.service.core.request.transformer.Packet;
import coop.bancocredicoop.service.core.response.transformer.EBCDICReceiverTransformer;
import coop.bancocredicoop.service.core.response.transformer.HexaReceiverTransformer;
import coop.bancocredicoop.service.core.response.transformer.T24ReceiverTransformer;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.host.HostChannel;
import coop.bancocredicoop.stubs.CoreHost;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CoreSendTest {

	private CoreHost host;

	@Before
	public void startHost() throws Exception {
		host = new CoreHost(0, false);
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}

	/**
	 * Binds port 0 to get a free port, then closes the socket, so connecting to the returned port
	 * fails.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private String send(MessageSender sender, String text) throws ServiceException {
		return sender.send(MessageImpl.newInstance(text)).getText();
	}

	/**
	 * A send that succeeds fails the test with an AssertionError, which this catch does not take;
	 * the final return only satisfies the compiler.
	 */
	private ServiceException failure(MessageSender sender, String text) {
		try {
			fail("sent: " + send(sender, text));
		} catch (ServiceException e) {
			return e;
		}
		return null;
	}

	private static MessageSender over(Channel... channels) {
		return new MessageSender(Arrays.asList(channels));
	}

	@Test
	public void hostChannelStripsOkAndMapsApplicationErrorsToStages() throws Exception {
		MessageSender sender = over(new HostChannel("127.0.0.1", host.getPort(), 5));
		assertEquals("SALDO 42", send(sender, "saldo 42"));
		// A reply prefix chooses the stage: ERTP_STARTED gives 4 and ERSEND_DATA gives 5; any
		// other error reply gives "APPC ERROR: " plus the text at stage 6.
		assertEquals(4, failure(sender, "ERTP_STARTED x").getInteractionStage());
		assertEquals(5, failure(sender, "ERSEND_DATA x").getInteractionStage());
		ServiceException other = failure(sender, "ERROR x");
		assertEquals("APPC ERROR: ERROR x", other.getMessage());
		assertEquals(6, other.getInteractionStage());
	}

	@Test
	public void asynchronousChannelsDoNotWaitForTheReply() throws Exception {
		// An asynchronous channel returns an empty text without waiting for the host.
		assertEquals("", send(over(new HostChannel("127.0.0.1", host.getPort(), Channel.ASINCHRONIZED, 5)), "sin respuesta"));
	}

	@Test
	public void openWithNoServerRaisesErrconnAtStageZero() throws Exception {
		// With nothing listening on the port, open fails with ERRCONN at stage 0.
		HostChannel channel = new HostChannel("127.0.0.1", freePort(), 2);
		try {
			channel.open();
			fail();
		} catch (ConnectionServiceException e) {
			assertEquals("ERRCONN", e.getErrorCode());
			assertEquals(0, e.getInteractionStage());
		}
	}

	@Test
	public void socketChannelAppliesErrorRules() throws Exception {
		// CoreSenderProvider is the sender whose error rules turn the reply ERNOT_OK into the
		// exception "ERROR-32768 ERNOT_OK"; digits pass through the upper-casing unchanged.
		MessageSender sender = new CoreSenderProvider();
		sender.setChannels(Arrays.asList(new SocketChannel("127.0.0.1", host.getPort(), 5)));
		assertEquals("0042", send(sender, "0042"));
		assertEquals("ERROR-32768 ERNOT_OK", failure(sender, "ERNOT_OK").getMessage());
	}

	@Test
	public void poolableChannelSendsOverPooledSocketChannels() throws Exception {
		PoolableChannel channel = new PoolableChannel("127.0.0.1", host.getPort(), 5);
		// setClazz names the channel class the pool creates for each connection.
		channel.setClazz(SocketChannel.class.getName());
		MessageSender sender = over(channel);
		assertEquals("UNO", send(sender, "uno"));
		assertEquals("DOS", send(sender, "dos"));
	}

	@Test
	public void failsOverToTheNextChannelAndStaysOnIt() throws Exception {
		HostChannel sticky = new HostChannel("127.0.0.1", host.getPort(), 2);
		// The first channel points at a dead port, so "a" fails over to sticky: the iterated count
		// is 2.
		MessageSender sender = over(new HostChannel("127.0.0.1", freePort(), 2), sticky, new HostChannel("127.0.0.1", host.getPort(), 2));
		assertEquals("A", send(sender, "a"));
		assertEquals(2, sender.getIteratedChannelsCount());
		// Moving sticky to a dead port makes "b" fail with 00205 wrapping the connection error,
		// without trying the third channel.
		sticky.setPort(freePort());
		// the sticky channel went down: no failover on this send, the next one searches again
		ServiceException e = failure(sender, "b");
		assertEquals("ERROR-00205: ", e.getMessage());
		assertTrue(e.getCause() instanceof ConnectionServiceException);
		// The next send searches again from the failed channel and reaches the third one, so the
		// count becomes 3.
		assertEquals("C", send(sender, "c"));
		assertEquals(3, sender.getIteratedChannelsCount());
	}

	@Test
	public void allChannelsDownGivesError00205() throws Exception {
		MessageSender sender = over(new HostChannel("127.0.0.1", freePort(), 2));
		// Two retries against a single dead channel still end in 00205.
		sender.setMaxRetries(2);
		assertEquals("ERROR-00205: Error al establecer la conexion con el canal.", failure(sender, "x").getMessage());
		// An empty channel list fails before any connection attempt, with the no-channel message.
		assertEquals("No hay ningun canal disponible para enviar el mensaje", failure(over(), "x").getMessage());
	}

	@Test
	public void ebcdicTransformersTalkToAnEbcdicHost() throws Exception {
		CoreHost ebcdic = new CoreHost(0, true);
		HostChannel channel = new HostChannel("127.0.0.1", ebcdic.getPort(), 5);
		// The sender transformer encodes the request into EBCDIC and the receiver transformer
		// decodes the EBCDIC reply.
		channel.setSenderTransformer(new EBCDICSenderTransformer());
		channel.setReceiverTransformer(new EBCDICReceiverTransformer());
		assertEquals("CUENTA 123", send(over(channel), "cuenta 123"));
		ebcdic.close();
	}

	@Test
	public void replyTransformers() {
		// Each pair of hex digits, in either case, becomes one character, so eight digits give
		// four characters.
		assertEquals("OK 1", new HexaReceiverTransformer().transform("4f4B2031"));
		// As the assertions show, each quoted field after the header loses its first four
		// characters and the rest are joined; a reply with no quoted field gives an empty string.
		assertEquals("abcdef", new T24ReceiverTransformer().transform("HDR,\"0001abc\",\"0002def\""));
		assertEquals("", new T24ReceiverTransformer().transform("HDR,SIN DATOS"));
		assertEquals("aG9sYQ==", new Base64SenderTransformer().transform("hola"));
	}

	@Test
	public void packetIsBuiltReadBackAndEncoded() throws Exception {
		Packet packet = new Packet(Packet.SEND_DATA, "hola".getBytes());
		byte[] bytes = packet.getByteArray();
		// The three bytes before offset 3 hold the header; offsets 3 to 7 hold the data length as
		// five digits, "00004" for "hola", and the data starts at offset 8.
		assertEquals("00004", new String(bytes, 3, 5));
		Packet read = new Packet(bytes);
		assertEquals(Packet.SEND_DATA, read.getType());
		assertEquals("hola", new String(read.getData()));
		// Parsing and rebuilding a packet must reproduce the same bytes, and getEncoded is their
		// Base64 form.
		assertArrayEquals(bytes, read.getByteArray());
		assertArrayEquals(bytes, Base64.getDecoder().decode(packet.getEncoded()));
		// Changing the first data byte leaves the length intact, but the hash no longer matches,
		// so the constructor refuses the packet.
		bytes[8] = 'H';
		try {
			new Packet(bytes);
			fail();
		} catch (ServiceException e) {
			assertEquals("Error en respuesta: Bad hash", e.getMessage());
		}
		try {
			// Byte 2 holds the type, but 1 and 2 in the first two bytes are not the expected
			// magic, so parsing stops there.
			new Packet(new byte[] { 1, 2, Packet.SEND_DATA, '0', '0', '0', '0', '0' });
			fail();
		} catch (ServiceException e) {
			assertEquals("Error en respuesta: Bad magic", e.getMessage());
		}
	}
}
