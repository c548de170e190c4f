/*
 * Decodes hex text into bytes, two characters per byte with the high digit first, then builds a
 * string from them in the default charset.
 */
package coop.bancocredicoop.service.core.response.transformer;

import coop.bancocredicoop.service.core.transform.MessageTransformer;

public class HexaReceiverTransformer implements MessageTransformer {
	private static final String	HEXINDEX	= "0123456789abcdef          ABCDEF";

	public String transform(String message) {
		int l = message.length() / 2;
		byte[] data = new byte[l];
		int j = 0;

		for (int i = 0; i < l; i++) {
			char c = message.charAt(j++);
			// Uppercase letters sit at index 26–31, so n & 0xf gives 10–15; for example, "4A"
			// becomes 0x40 + 10 = 0x4A.
			int n = HexaReceiverTransformer.HEXINDEX.indexOf(c);
			int b = ( n & 0xf ) << 4;

			c = message.charAt(j++);
			n = HexaReceiverTransformer.HEXINDEX.indexOf(c);
			b += n & 0xf;

			data[i] = (byte) b;

		}

		return new String(data);
	}

}
