/*
 * Sends the given text as one plain mail. The SMTP host and port, the sender, the recipients and
 * the subject all come from mail.properties through PropertiesUtil, which reads the file only
 * once.
 */
package coop.bancocredicoop.service.mail;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.service.properties.PropertiesUtil;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Envia un texto por mail, con el servidor SMTP y las direcciones de mail.properties.
 */
public class MailService {

	private String fileName = "mail.properties";

	public void send(String text) {
		PropertiesUtil util = PropertiesUtil.getInstance();
		Properties properties = new Properties();
		// A missing host or port key makes put throw NullPointerException, because Properties
		// rejects null values.
		properties.put("mail.smtp.host", util.getProperties(fileName, "host"));
		properties.put("mail.smtp.port", util.getProperties(fileName, "port"));
		try {
			MimeMessage mail = new MimeMessage(Session.getInstance(properties));
			mail.setFrom(new InternetAddress(util.getProperties(fileName, "from")));
			// The to value is parsed as a comma-separated list of addresses.
			mail.setRecipients(javax.mail.Message.RecipientType.TO, util.getProperties(fileName, "to"));
			mail.setSubject(util.getProperties(fileName, "subject"));
			mail.setText(text);
			Transport.send(mail);
		} catch (MessagingException e) {
			// Address and delivery errors come out unchecked, with the MessagingException as
			// cause.
			throw ExceptionFactory.createProgramException("No se pudo enviar el mail", e);
		}
	}
}
