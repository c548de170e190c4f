/*
 * Delivers error alerts by mail: sendAlert passes the exception message to the injected
 * MailService, which must be set through setService before any alert is sent.
 */
package coop.bancocredicoop.service.core.sender.exception;

import coop.bancocredicoop.service.mail.MailService;

public class MailErrorAlerter implements ErrorAlerter {

	private MailService service;
	
	public MailErrorAlerter() {
		super();
	}

	public void sendAlert(String exceptionMessage) {
		getService().send(exceptionMessage);
	}

	/**
	 * @param service The service to set.
	 */
	public void setService(MailService service) {
		this.service = service;
	}

	/**
	 * @return Returns the service.
	 */
	public MailService getService() {
		return service;
	}
}
