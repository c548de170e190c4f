package coop.bancocredicoop.service.core.transform;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;

/**
 * Convierte el error que informa un servicio del back end en una ServiceException.
 */
public class BackendServiceErrorProcessor {

	public void process(ResponseTO response) throws ServiceException {
		if (!response.hasError()) {
			return;
		}
		ServiceException se = ExceptionFactory.createServiceException(response.getMessage());
		se.setInteractionStage(response.getInteractionStage());
		throw se;
	}
}
