package coop.bancocredicoop.service.core.sender.http;

/**
 * Autenticacion contra un servidor HTTP; el canal le asigna su host y su puerto.
 */
public abstract class HttpServerAutentication implements HttpAutentication {

	private String host;
	private int port;
	private String user;
	private String password;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
