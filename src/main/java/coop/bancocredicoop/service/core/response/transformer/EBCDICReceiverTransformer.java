/*
 * Reverses EBCDICSenderTransformer: the text is encoded to Cp500 (EBCDIC) bytes, and those bytes
 * are read back as ISO-8859-1 characters, one per byte.
 */
package coop.bancocredicoop.service.core.response.transformer;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.service.core.transform.MessageTransformer;

import java.io.UnsupportedEncodingException;


public class EBCDICReceiverTransformer implements MessageTransformer {

	public String transform(String input) {
    try {
      return new String(input.getBytes("Cp500"),"ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw ExceptionFactory.createProgramException("Error parseando datos recibidos", e);
    }
	}

}
