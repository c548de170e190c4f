/*
 * Picks, for each input, the first registered AnnotationCreator whose accepts returns true and
 * lets it build the result: a Request becomes its text, a String becomes an instance of
 * classToReturn. Creators are tried in addCreator order, so setClassToReturn has to come before
 * processing a String.
 */
package coop.bancocredicoop.common.annotation;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.WrongDataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Convierte un Request en texto y un texto en la clase a devolver, con el primer creador
 * registrado que acepta la entrada.
 */
public class AnnotationProcessor {

	private List creators = new ArrayList();
	private Class classToReturn;

	public AnnotationProcessor addCreator(AnnotationCreator creator) {
		creators.add(creator);
		return this;
	}

	public void setClassToReturn(Class classToReturn) {
		this.classToReturn = classToReturn;
	}

	/**
	 * WrongDataException is rethrown here as an unchecked ProgramException, so callers that build
	 * request text need no throws clause.
	 */
	public String process(Request request) {
		try {
			return (String) creatorFor(request).create(request, classToReturn);
		} catch (WrongDataException e) {
			throw ExceptionFactory.createProgramException("No se pudo armar el texto del pedido", e);
		}
	}

	public Object process(String text) throws WrongDataException {
		return creatorFor(text).create(text, classToReturn);
	}

	private AnnotationCreator creatorFor(Object input) {
		for (Iterator it = creators.iterator(); it.hasNext();) {
			AnnotationCreator creator = (AnnotationCreator) it.next();
			if (creator.accepts(input)) {
				return creator;
			}
		}
		// Reached when no creator accepts the input, which includes an empty creator list.
		throw ExceptionFactory.createProgramException("No hay un creador para " + input.getClass().getName());
	}
}
