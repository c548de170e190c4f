/*
 * Default authentication that leaves the HttpClient untouched, so requests carry no credentials.
 */
package coop.bancocredicoop.service.core.sender.http;

import org.apache.commons.httpclient.HttpClient;

public class NullAutentication implements HttpAutentication {

	public void doAutentication(HttpClient httpClient) {
		//do nothing
	}

}
