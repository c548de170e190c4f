/*
 * Stand-in for the bank's core host, which can't be had here: a line socket server on 127.0.0.1
 * that runs each request line as a transaction. A request is answered "OK" followed by its text in
 * upper case; a request that starts with "ER" names the host error it fails with, and is answered
 * with its own text, as the host answers an APPC error. With ebcdic on, the host reads and writes
 * its lines in EBCDIC, as EBCDICSenderTransformer and EBCDICReceiverTransformer expect.
 */
package coop.bancocredicoop.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CoreHost implements AutoCloseable {

	private final ServerSocket server;
	private final boolean ebcdic;
	private final Thread acceptor = new Thread(this::accept, "core-host");

	public CoreHost(int port, boolean ebcdic) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.ebcdic = ebcdic;
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static String answer(String request) {
		return request.startsWith("ER") ? request : "OK" + request.toUpperCase();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread worker = new Thread(() -> serve(socket), "core-host-connection");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			Writer out = new OutputStreamWriter(s.getOutputStream());
			for (String line; (line = in.readLine()) != null;) {
				String reply = ebcdic ? toEbcdic(answer(fromEbcdic(line))) : answer(line);
				out.write(reply + "\n");
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String fromEbcdic(String line) throws IOException {
		return new String(line.getBytes("Cp500"), "ISO-8859-1");
	}

	private static String toEbcdic(String line) throws IOException {
		return new String(line.getBytes("ISO-8859-1"), "Cp500");
	}

	/** Returns once the port is free: the listening socket closes when the acceptor leaves. */
	public void close() throws IOException {
		server.close();
		try {
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
