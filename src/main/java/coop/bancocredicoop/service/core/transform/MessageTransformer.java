package coop.bancocredicoop.service.core.transform;

/**
 * Transforma el texto de un mensaje antes de enviarlo o despues de recibirlo.
 */
public interface MessageTransformer {

	String transform(String input);
}
