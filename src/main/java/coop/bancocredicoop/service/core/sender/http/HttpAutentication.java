package coop.bancocredicoop.service.core.sender.http;

import org.apache.commons.httpclient.HttpClient;

/**
 * Esta Interfaz es utilizada para dar soporte a autentication.
 */
public interface HttpAutentication {

	 /**
	  * Receives the HttpClient so the implementation can configure authentication on it.
	  */
	 public void doAutentication(HttpClient httpClient);
}
