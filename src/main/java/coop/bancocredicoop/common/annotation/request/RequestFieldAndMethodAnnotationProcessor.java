/*
 * Serializes a Request to fixed-width text. annotated() gathers the annotated fields of the class
 * and its superclasses plus the annotated public no-argument methods, sorted by MessageField
 * order. create then writes each value padded with spaces or cut to its length.
 * MessageClassCreator reuses annotated() so that replies are read in the same order.
 */
package coop.bancocredicoop.common.annotation.request;

import coop.bancocredicoop.common.annotation.AnnotationCreator;
import coop.bancocredicoop.common.annotation.MessageField;
import coop.bancocredicoop.common.annotation.Request;
import coop.bancocredicoop.common.exception.ExceptionFactory;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Arma el texto de ancho fijo de un Request con sus campos y getters anotados, en orden, cada uno
 * completado con espacios o cortado a su largo.
 */
public class RequestFieldAndMethodAnnotationProcessor implements AnnotationCreator {

	public boolean accepts(Object input) {
		return input instanceof Request;
	}

	public Object create(Object request, Class classToReturn) {
		StringBuffer text = new StringBuffer();
		for (Iterator it = annotated(request.getClass()).iterator(); it.hasNext();) {
			AccessibleObject member = (AccessibleObject) it.next();
			int length = member.getAnnotation(MessageField.class).length();
			// A null value, and also a value whose string is "null", is written as blanks.
			// Consulta("ab", "42") gives "ab  42    ".
			String value = String.valueOf(valueOf(member, request));
			StringBuffer field = new StringBuffer(value.equals("null") ? "" : value);
			while (field.length() < length) {
				field.append(' ');
			}
			// Longer values are cut, so "abcdef" in a 4-column field becomes "abcd".
			text.append(field.substring(0, length));
		}
		return text.toString();
	}

	private Object valueOf(AccessibleObject member, Object request) {
		try {
			member.setAccessible(true);
			if (member instanceof Field) {
				return ((Field) member).get(request);
			}
			return ((Method) member).invoke(request);
		} catch (Exception e) {
			throw ExceptionFactory.createProgramException("No se pudo leer " + member, e);
		}
	}

	/**
	 * Los campos de la clase y sus superclases y los getters anotados, por orden.
	 */
	static List annotated(Class clazz) {
		List members = new ArrayList();
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			Field[] fields = c.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].isAnnotationPresent(MessageField.class)) {
					members.add(fields[i]);
				}
			}
		}
		// getMethods returns only public methods, inherited ones included, while fields are walked
		// class by class so that private inherited fields count too.
		Method[] methods = clazz.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].isAnnotationPresent(MessageField.class) && methods[i].getParameterTypes().length == 0) {
				members.add(methods[i]);
			}
		}
		// List.sort is stable, so equal orders keep fields before getters and subclass fields
		// before superclass ones.
		members.sort(new Comparator() {
			public int compare(Object a, Object b) {
				return ((AccessibleObject) a).getAnnotation(MessageField.class).order()
						- ((AccessibleObject) b).getAnnotation(MessageField.class).order();
			}
		});
		return members;
	}
}
