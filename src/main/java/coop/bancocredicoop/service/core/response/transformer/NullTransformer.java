/*
 * Identity transform, which Channel uses by default for both sending and receiving.
 */
package coop.bancocredicoop.service.core.response.transformer;

import coop.bancocredicoop.service.core.transform.MessageTransformer;

/**
 * Deja el mensaje como esta.
 */
public class NullTransformer implements MessageTransformer {

	public String transform(String input) {
		return input;
	}
}
