/*
 * Loads services.xml from the classpath once, with XMLDecoder, into a map from id to configured
 * object, and answers lookups by id. The first getInstance call does the loading and later calls
 * reuse that map.
 */
package coop.bancocredicoop.service.load;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;

import java.beans.XMLDecoder;
import java.io.InputStream;
import java.util.Map;

/**
 * Registro de los servicios configurados en services.xml: un mapa de id a objeto, escrito como lo
 * lee java.beans.XMLDecoder.
 */
public class ServiceProvider {

	private static final String FILE_NAME = "services.xml";

	private static ServiceProvider instance;

	private Map services;

	private ServiceProvider(Map services) {
		this.services = services;
	}

	public static synchronized ServiceProvider getInstance() throws ServiceException {
		if (instance == null) {
			InputStream in = ServiceProvider.class.getClassLoader().getResourceAsStream(FILE_NAME);
			// A missing file throws without creating the instance, so a later call tries again.
			if (in == null) {
				throw ExceptionFactory.createServiceException("No se encuentra el archivo " + FILE_NAME);
			}
			XMLDecoder decoder = new XMLDecoder(in);
			instance = new ServiceProvider((Map) decoder.readObject());
			decoder.close();
		}
		return instance;
	}

	public Object lookupService(String id) throws ServiceException {
		// Uses containsKey, so an id mapped to null returns null instead of failing.
		if (!services.containsKey(id)) {
			throw ExceptionFactory.createServiceException("No existe el servicio " + id);
		}
		return services.get(id);
	}
}
