/*
 * Checks the two error alerters: the mail alerter must hand a message with a fixed subject,
 * recipient and body to a local GreenMail SMTP server, and the console alerter must print its
 * prefix followed by the alert text.
 */
package coop.bancocredicoop.service.core.sender.exception;

import static org.junit.Assert.*;

import coop.bancocredicoop.service.mail.MailService;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class AlerterTest {

	@Test
	public void mailAlertReachesTheSmtpServer() throws Exception {
		// the port that mail.properties names
		GreenMail smtp = new GreenMail(new ServerSetup(17025, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			MailErrorAlerter alerter = new MailErrorAlerter();
			alerter.setService(new MailService());
			alerter.sendAlert("se cayo el canal");
			// Waits up to 5000 ms for one message; false means MailService never delivered to port
			// 17025.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("Error en el back end", mail.getSubject());
			assertEquals("alertas@localhost", mail.getAllRecipients()[0].toString());
			// Trimmed because the body may end in a line break added on its way through SMTP.
			assertEquals("se cayo el canal", ((String) mail.getContent()).trim());
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void consoleAlertPrintsItsMessageAndTheAlert() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in the finally block, so later tests
		// print normally even if sendAlert throws.
		System.setOut(new PrintStream(printed));
		try {
			new ConsoleErrorAlerter("Error enviando").sendAlert("timeout");
		} finally {
			System.setOut(out);
		}
		// The prefix, a colon and a space, then the alert: "Error enviando" and "timeout" give
		// "Error enviando: timeout".
		assertEquals("Error enviando: timeout", printed.toString().trim());
	}
}
