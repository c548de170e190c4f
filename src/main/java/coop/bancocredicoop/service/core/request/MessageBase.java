package coop.bancocredicoop.service.core.request;

/**
 * Lo que devuelve un envio: un texto o, cuando no lo hay, sus datos.
 */
public interface MessageBase {

	String getText();

	Object getData();
}
