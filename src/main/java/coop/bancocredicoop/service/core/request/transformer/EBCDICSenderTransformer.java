/*
 * Re-decodes a string for sending: its ISO-8859-1 bytes are read as Cp500 (EBCDIC) characters, one
 * character per byte.
 */
package coop.bancocredicoop.service.core.request.transformer;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.service.core.transform.MessageTransformer;

import java.io.UnsupportedEncodingException;

public class EBCDICSenderTransformer implements MessageTransformer {

	public String transform(String input) {
    try {
      return new String(input.getBytes("ISO-8859-1"),"Cp500");
    } catch (UnsupportedEncodingException e) {
      // transform declares no checked exception, so an unsupported charset is rethrown through
      // ExceptionFactory.
      throw ExceptionFactory.createProgramException("Error transformando el mensaje de input ", e);
    }    
	}

}
