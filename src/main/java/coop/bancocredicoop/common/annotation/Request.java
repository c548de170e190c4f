package coop.bancocredicoop.common.annotation;

/**
 * Pedido tipado: sus campos anotados con {@link MessageField} forman el texto que se envia.
 */
public interface Request {

	String getIdentificador();
}
