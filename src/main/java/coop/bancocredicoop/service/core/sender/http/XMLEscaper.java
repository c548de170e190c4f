/*
 * Replaces ampersand, double quote and a fixed set of Spanish accented letters and punctuation
 * with named XML entities. HttpChannel applies this to a response before XStream deserializes it.
 */
package coop.bancocredicoop.service.core.sender.http;

import java.util.HashMap;
import java.util.Map;

public class XMLEscaper {
	private static XMLEscaper instance;
	
	/**
	 * Synchronized, so concurrent first calls still create only one shared instance.
	 */
	public static synchronized XMLEscaper getInstance() {
		if(instance == null)
			instance = new XMLEscaper();
		return instance;
		
	}
	
	/**
	 * Keys are single-character strings, matched against each input character.
	 */
	public static Map entities = new HashMap();
	
	static {
		entities.put("&", "&amp;");
		entities.put("\u00e1", "&aacute;");
		entities.put("\u00e9", "&eacute;");
		entities.put("\u00ed", "&iacute;");
		entities.put("\u00f3", "&oacute;");
		entities.put("\u00fa", "&uacute;");
		entities.put("\u00f1", "&ntilde;");
		entities.put("\u00c1", "&Aacute;");
		entities.put("\u00c9", "&Eacute;");
		entities.put("\u00cd", "&Iacute;");
		entities.put("\u00d3", "&Oacute;");
		entities.put("\u00da", "&Uacute;");
		entities.put("\u00d1", "&Ntilde;");
		entities.put("\"", "&quot;");
		entities.put("\u00bf", "&iquest;");
		entities.put("\u00a1", "&iexcl;");
		entities.put("\u00e7", "&ccedil;");
		entities.put("\u00c7", "&Ccedil;");
	}
	
	/**
	 * Works in one pass, so entities it inserts are not escaped again. Example: "á&" becomes
	 * "&aacute;&amp;", but an input "&amp;" becomes "&amp;amp;".
	 */
	public String escapeXStream(String s) {

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			String entityName = (String)entities.get(Character.toString(ch));
			if (entityName == null)
				buf.append(ch);
			else {
				buf.append(entityName);
			}

		}
		return buf.toString();

	}
}
