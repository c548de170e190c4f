/*
 * Runs JDBCChannel against an in-memory H2 database whose table is created once for the class. The
 * assertions show that a SELECT comes back as a ResultSetDTO serialized in ResponseTO XML, another
 * kind of statement is refused with ERRSTMNT, and an unknown driver class surfaces as a connection
 * error when the channel opens.
 */
package coop.bancocredicoop.service.core.sender.jdbc;

import static org.junit.Assert.*;

import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.XStreamSerializer;
import coop.bancocredicoop.esb.integration.ESBRestParser;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.socket.MessageSender;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class JDBCChannelTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes;
	 * without it the table would vanish before the tests run.
	 */
	private static final String URL = "jdbc:h2:mem:cuentas;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void createTable() throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "sa", "")) {
			con.createStatement().execute("CREATE TABLE CUENTA (NUMERO INT, TITULAR VARCHAR(20))");
			con.createStatement().execute("INSERT INTO CUENTA VALUES (1, 'ANA'), (2, 'LUIS')");
		}
	}

	private static JDBCChannel channel(String driver) {
		JDBCChannel channel = new JDBCChannel(URL, 0, 5);
		channel.setDbDriver(driver);
		channel.setDbUser("sa");
		channel.setDbPassword("");
		return channel;
	}

	private static MessageSender sender() {
		return new MessageSender(Arrays.asList(channel("org.h2.Driver")));
	}

	/**
	 * Flattens the result into NAME=value tokens separated by spaces, taking rows in order and
	 * each row's fields in order.
	 */
	private static String rows(String responseXML) {
		ResultSetDTO result = (ResultSetDTO) XStreamSerializer.getInstance().deserializeResponse(responseXML).dataFromXML();
		StringBuilder text = new StringBuilder();
		for (Object row : result.getRows()) {
			for (Object field : ((RowDTO) row).getFields()) {
				text.append(((FieldDTO) field).getName()).append('=').append(((FieldDTO) field).getValue()).append(' ');
			}
		}
		return text.toString().trim();
	}

	@Test
	public void selectComesBackAsXmlRows() throws Exception {
		// ORDER BY fixes the row order that the expected string depends on.
		String select = "SELECT NUMERO, TITULAR FROM CUENTA ORDER BY NUMERO";
		assertEquals("NUMERO=1 TITULAR=ANA NUMERO=2 TITULAR=LUIS", rows(sender().send(MessageImpl.newInstance(select)).getText()));
		Message parsed = MessageImpl.newInstance("select titular from cuenta where numero = 2");
		parsed.setParser(new ESBRestParser());
		// With an ESBRestParser the XML arrives in getData; H2 reports the unquoted lower-case
		// column as TITULAR.
		assertEquals("TITULAR=LUIS", rows((String) sender().send(parsed).getData()));
	}

	@Test
	public void onlySelectsAreAccepted() throws Exception {
		try {
			sender().send(MessageImpl.newInstance("DELETE FROM CUENTA"));
			fail();
		} catch (ServiceException e) {
			// A DELETE is refused before it runs, with the ERRSTMNT message and error code.
			assertEquals(JDBCChannel.ERRSTMNT, e.getMessage());
			assertEquals("ERRSTMNT", e.getErrorCode());
		}
	}

	@Test
	public void aBadDriverIsAConnectionError() throws Exception {
		try {
			// open is called directly, so the ConnectionServiceException reaches the test before
			// any sender can wrap it; it carries stage 0.
			channel("no.existe.Driver").open();
			fail();
		} catch (ConnectionServiceException e) {
			assertEquals("ERRCONN", e.getErrorCode());
			assertEquals(0, e.getInteractionStage());
		}
	}
}
