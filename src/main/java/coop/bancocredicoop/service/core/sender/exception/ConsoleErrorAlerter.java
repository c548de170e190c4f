package coop.bancocredicoop.service.core.sender.exception;

/**
 * Avisa del error por la consola, con el mensaje con que fue creado.
 */
public class ConsoleErrorAlerter implements ErrorAlerter {

	private String message;

	public ConsoleErrorAlerter(String message) {
		this.message = message;
	}

	public void sendAlert(String exceptionMessage) {
		System.out.println(message + ": " + exceptionMessage);
	}
}
