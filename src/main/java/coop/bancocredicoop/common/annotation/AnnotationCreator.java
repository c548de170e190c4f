package coop.bancocredicoop.common.annotation;

import coop.bancocredicoop.common.exception.WrongDataException;

/**
 * Crea, a partir de una entrada que acepta, el texto de un pedido o el objeto de una respuesta.
 */
public interface AnnotationCreator {

	boolean accepts(Object input);

	Object create(Object input, Class classToReturn) throws WrongDataException;
}
