package coop.bancocredicoop.service.core.sender.http;

import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.service.core.request.Message;

import org.apache.commons.httpclient.HttpMethod;

/**
 *
 * Permite alterar los datos de entrada del servicio antes de 
 * invocarlos como tambien la salida del servicio antes de 
 * procesar los datos.
 * 
 */
public class HttpChannelHookStrategy {

	/**
	 * Setea el servicio que se va a llamar. Es invocado solo 
	 * si el {@link Message} en cuestion no es un {@link SimpleHttpMessage}.
	 * Por defecto devuelve el pathService sin cambios.
	 *
	 * @param pathService the path service of the channel
	 * @return the path service constructed
	 */
	public String hookPathService(String pathService,Message message) {
		return pathService;
	}
	
	/**
	 *  Permite hacer configuraciones previas
	 * @param message the message to be sended
	 * @throws ServiceException Cualquier error que quiera controlar
	 */
	public void doPreSend(Message message, HttpMethod method) throws ServiceException {
		//do nothing by default	
	}
	
	/**
	 * Permite al hook deseralizar el valor contenido en  {@link ResponseTO}
	 * @param response the response Serialized
	 * @throws ServiceException
	 */
	public void doPostReceive(ResponseTO response) throws ServiceException {
		//do nothing by default
	}
	
	/**
	 * Permite al hook transformar el mensaje recibido. Por defecto
	 * lo devuelve sin cambios.
	 * 
	 * @param mensaje
	 * @return el mensaje
	 */
	public Message doPostReceive(Message mensaje){
		return mensaje;
	}		
}
