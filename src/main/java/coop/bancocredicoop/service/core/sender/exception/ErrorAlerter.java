package coop.bancocredicoop.service.core.sender.exception;

/**
 * Avisa de un error a quien corresponda.
 */
public interface ErrorAlerter {

	void sendAlert(String exceptionMessage);
}
