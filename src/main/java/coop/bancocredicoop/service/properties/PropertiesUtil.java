/*
 * Singleton cache of classpath properties files: the first lookup of a file loads it and keeps it
 * by name, and later lookups read the cached Properties. getInstance and getProperties are both
 * synchronized, so a file is loaded and cached under one lock.
 */
package coop.bancocredicoop.service.properties;

import coop.bancocredicoop.common.exception.ExceptionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Lee los archivos de propiedades del classpath, cada uno una sola vez.
 */
public class PropertiesUtil {

	private static PropertiesUtil instance;

	private Map files = new HashMap();

	private PropertiesUtil() {
	}

	public static synchronized PropertiesUtil getInstance() {
		if (instance == null) {
			instance = new PropertiesUtil();
		}
		return instance;
	}

	public synchronized String getProperties(String fileName, String id) {
		Properties properties = (Properties) files.get(fileName);
		if (properties == null) {
			properties = new Properties();
			InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(fileName);
			// A missing file is not cached, so every later lookup of it fails the same way.
			if (in == null) {
				throw ExceptionFactory.createProgramException("No se encuentra el archivo " + fileName);
			}
			try {
				properties.load(in);
				in.close();
			} catch (IOException e) {
				throw ExceptionFactory.createProgramException("Error leyendo el archivo " + fileName, e);
			}
			files.put(fileName, properties);
		}
		// Null for an absent key.
		return properties.getProperty(id);
	}
}
