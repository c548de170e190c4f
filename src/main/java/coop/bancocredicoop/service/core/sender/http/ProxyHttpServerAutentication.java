/*
 * Sends every request through an HTTP proxy. HttpChannel copies its own host and port into this
 * object before calling doAutentication. The user and password become proxy credentials scoped to
 * that host and port, for any realm.
 */
package coop.bancocredicoop.service.core.sender.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 *	Autentica a traves de un proxy HTTP
 *
 * @see HttpAutentication
 */
public class ProxyHttpServerAutentication extends HttpServerAutentication {

	public void doAutentication(HttpClient client) {
		client.getHostConfiguration().setProxy(getHost(), getPort());
		client.getState().setProxyCredentials(new AuthScope(getHost(), getPort(), null),
		        new UsernamePasswordCredentials(getUser(), getPassword()));

		// Basic is tried before Digest, and these two are the only schemes listed.
		List authPrefs = new ArrayList(2);
		authPrefs.add(AuthPolicy.BASIC);
		authPrefs.add(AuthPolicy.DIGEST);

		// This will exclude the NTLM authentication scheme
		client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
	}

}
