/*
 * Builds an instance of the target class from a fixed-width reply. Annotated fields are read in
 * MessageField order, each taking length characters from a running offset; the slice is trimmed
 * and converted to the field's type. Annotated getters come back from annotated() as well, but
 * they are skipped and take up no columns, so only fields move the offset.
 */
package coop.bancocredicoop.common.annotation.request;

import coop.bancocredicoop.common.annotation.AnnotationCreator;
import coop.bancocredicoop.common.annotation.MessageField;
import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.WrongDataException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Iterator;

/**
 * Crea la instancia de la clase a devolver y le asigna a cada campo anotado su porcion del texto
 * recibido.
 */
public class MessageClassCreator implements AnnotationCreator {

	public boolean accepts(Object input) {
		return input instanceof String;
	}

	public Object create(Object input, Class classToReturn) throws WrongDataException {
		String text = (String) input;
		Object instance = newInstance(classToReturn);
		int offset = 0;
		// Example: for Saldo (codigo 4 columns, cuenta 6) the text "AB  42    " gives codigo "AB"
		// from 0 to 4 and cuenta 42 from 4 to 10. Text past the last field is ignored.
		for (Iterator it = RequestFieldAndMethodAnnotationProcessor.annotated(classToReturn).iterator(); it.hasNext();) {
			Object member = it.next();
			if (!(member instanceof Field)) {
				continue;
			}
			Field field = (Field) member;
			int end = offset + field.getAnnotation(MessageField.class).length();
			// A reply that is too short is WrongDataException; "AB" for Saldo already fails at
			// codigo, since 2 < 4.
			if (text.length() < end) {
				throw new WrongDataException("El texto [" + text + "] no alcanza para el campo " + field.getName());
			}
			try {
				field.setAccessible(true);
				field.set(instance, convert(text.substring(offset, end).trim(), field.getType()));
			} catch (NumberFormatException e) {
				throw new WrongDataException("El campo " + field.getName() + " no es un numero: " + text.substring(offset, end), e);
			} catch (IllegalAccessException e) {
				throw ExceptionFactory.createProgramException("No se pudo asignar " + field.getName(), e);
			}
			offset = end;
		}
		return instance;
	}

	/**
	 * Uses the no-argument constructor, even a private one; a class without one ends in
	 * ProgramException.
	 */
	private Object newInstance(Class clazz) {
		try {
			Constructor constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw ExceptionFactory.createProgramException("No se pudo crear " + clazz.getName(), e);
		}
	}

	/**
	 * Primitive and boxed types share one branch; any other type, boolean for instance, is
	 * WrongDataException.
	 */
	private Object convert(String value, Class type) throws WrongDataException {
		if (type == String.class) {
			return value;
		} else if (type == Integer.class || type == int.class) {
			return Integer.valueOf(value);
		} else if (type == Long.class || type == long.class) {
			return Long.valueOf(value);
		} else if (type == Short.class || type == short.class) {
			return Short.valueOf(value);
		} else if (type == Double.class || type == double.class) {
			return Double.valueOf(value);
		} else if (type == Float.class || type == float.class) {
			return Float.valueOf(value);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(value);
		}
		throw new WrongDataException("Tipo no soportado: " + type.getName());
	}
}
