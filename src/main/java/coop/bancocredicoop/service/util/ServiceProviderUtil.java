package coop.bancocredicoop.service.util;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.service.load.ServiceProvider;

public class ServiceProviderUtil {
	
	private ServiceProviderUtil(){
		//no hacer
	}
	
	/**
	 * @param serviceManager Clase a buscar en el service provider
	 * @return Servicio registrado para la clase
	 */
	public static Object safeLookupService(Class serviceManager) {
		return safeLookupService(serviceManager.getName());
	}
	
	/**
	 * 
	 * @param id Nombre de la clase
	 * @return Servicio registrado con ese id
	 */
	public static Object safeLookupService(String id) {
		try {
			return  ServiceProvider.getInstance().lookupService(id);
		} catch (ServiceException e) {
			throw ExceptionFactory.createProgramException("No existe el objeto tipo "+id+" en la configuraci\ufffdn del xml", e);
		}
	}

}
