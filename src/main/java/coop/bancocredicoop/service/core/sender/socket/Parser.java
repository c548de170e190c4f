/*
 * Turns a channel's reply into a MessageBase, or into a ResponseTO that the given
 * BackendServiceErrorProcessor checks for a reported error.
 */
package coop.bancocredicoop.service.core.sender.socket;

import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.service.core.request.MessageBase;
import coop.bancocredicoop.service.core.transform.BackendServiceErrorProcessor;

/**
 * Lee la respuesta de un canal.
 */
public interface Parser {

	MessageBase parse(String response) throws ServiceException;

	ResponseTO parseResponseTO(String response, BackendServiceErrorProcessor processor) throws ServiceException;
}
