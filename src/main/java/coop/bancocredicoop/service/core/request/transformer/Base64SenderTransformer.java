package coop.bancocredicoop.service.core.request.transformer;

import coop.bancocredicoop.service.core.transform.MessageTransformer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Envia el texto codificado en Base64, un byte ISO-8859-1 por caracter.
 */
public class Base64SenderTransformer implements MessageTransformer {

	public String transform(String input) {
		return Base64.getEncoder().encodeToString(input.getBytes(StandardCharsets.ISO_8859_1));
	}
}
