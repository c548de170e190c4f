/*
 * Checks the senders and channels that PropertiesService and ServiceProviderUtil build from
 * property files. The "host", "eform" and "xml" senders must reach stubs on the fixed ports 17001
 * and 17080 that the files name. Entries missing required fields must raise ProgramException,
 * unknown service names must fail, and a round-robin sender over the configured "channels" list
 * must take the channels in turn.
 */
package coop.bancocredicoop.service.properties;

import static org.junit.Assert.*;

import coop.bancocredicoop.common.exception.ProgramException;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.XStreamSerializer;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.socket.MessageSender;
import coop.bancocredicoop.service.core.sender.socket.RoundRobinMessageSender;
import coop.bancocredicoop.service.util.ServiceProviderUtil;
import coop.bancocredicoop.stubs.CoreHost;
import coop.bancocredicoop.stubs.HttpBackEnd;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class ConfigurationTest {

	@Test
	public void sendersBuiltFromSenderProperties() throws Exception {
		PropertiesService service = (PropertiesService) ServiceProviderUtil.safeLookupService(PropertiesService.class);
		// An entry is pipe-separated, starting with the channel type and then host:port.
		assertTrue(service.getProperty("xml").startsWith("xmlchannel|127.0.0.1:17080|"));
		// The stubs listen on the exact ports the property file names, so the configured senders
		// reach them.
		try (CoreHost host = new CoreHost(17001, false); HttpBackEnd backEnd = new HttpBackEnd(17080, HttpBackEnd::responseTO)) {
			assertEquals("SALDO", service.getMessageSender("host").send(MessageImpl.newInstance("saldo")).getText());
			Message form = MessageImpl.newInstance("<form/>");
			form.setIdentificador("F2");
			assertEquals(HttpBackEnd.responseTO("/eforms/F2 inputXML=<form/>"), service.getMessageSender("eform").send(form).getText());
			String xml = service.getMessageSender("xml").send(MessageImpl.newInstance("<pedido/>")).getText();
			assertEquals("/xml ResquestTO=<pedido/>", XStreamSerializer.getInstance().deserializeResponse(xml).getData());
		}
	}

	@Test
	public void entriesMissingFieldsAreRefusedButTheHookIsOptional() throws Exception {
		PropertiesService service = new PropertiesService();
		// Reflection points the private fileName at a second properties file that holds the
		// malformed entries.
		Field fileName = PropertiesService.class.getDeclaredField("fileName");
		fileName.setAccessible(true);
		fileName.set(service, "short_sender_properties.properties");
		try {
			service.getMessageSender("short");
			fail();
		} catch (ProgramException e) {
			// The two refusals carry different messages, one with a final period, so each
			// assertion tells which check fired.
			assertEquals("Error en la configuracion del properties.", e.getMessage());
		}
		try {
			service.getMessageSender("noReceiver");
			fail();
		} catch (ProgramException e) {
			assertEquals("Error en la configuracion del properties", e.getMessage());
		}
		// An entry without a hook still builds its single channel.
		assertEquals(1, service.getMessageSender("noHook").getChannels().size());
	}

	@Test
	public void unknownServicesAreAProgramError() {
		// "channels" resolves to a list of two channels, while an unknown name raises
		// ProgramException wrapping a ServiceException.
		assertEquals(2, ((List) ServiceProviderUtil.safeLookupService("channels")).size());
		try {
			ServiceProviderUtil.safeLookupService("nada");
			fail();
		} catch (ProgramException e) {
			assertTrue(e.getCause() instanceof ServiceException);
		}
	}

	private static String send(MessageSender sender, String text) throws ServiceException {
		return sender.send(MessageImpl.newInstance(text)).getText();
	}

	@Test
	public void roundRobinTakesTheChannelsInTurnAndReloadsThem() throws Exception {
		// "channels" holds the hosts on 17001 and 17002; only the first one is up
		RoundRobinMessageSender sender = new RoundRobinMessageSender((List) ServiceProviderUtil.safeLookupService("channels"));
		try (CoreHost host = new CoreHost(17001, false)) {
			// "uno" takes the first channel (host on 17001), which is up.
			assertEquals("UNO", send(sender, "uno"));
			try {
				// "dos" takes the second, which is down; with no retries configured, the send
				// fails instead of moving on.
				send(sender, "dos");
				fail();
			} catch (ServiceException e) {
				assertEquals("No hay ningun canal disponible para enviar el mensaje", e.getMessage());
			}
			// The turn comes back to the first channel.
			assertEquals("TRES", send(sender, "tres"));
			sender.setMaxRetries(2);
			// "cuatro" would take the dead channel, but with two retries the sender moves on to
			// the live one.
			assertEquals("CUATRO", send(sender, "cuatro"));
		}
	}
}
