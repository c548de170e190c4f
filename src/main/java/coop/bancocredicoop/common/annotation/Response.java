package coop.bancocredicoop.common.annotation;

/**
 * Respuesta tipada: sus campos anotados con {@link MessageField} se leen del texto recibido.
 */
public interface Response {

}
