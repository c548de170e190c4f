/*
 * Sends one text, the first argument or a default query, through a MessageSender whose only
 * channel is a SocketChannel on the CoreHost's port, then prints the text and the reply's text;
 * try-with-resources closes the host afterwards.
 */
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.socket.MessageSender;
import coop.bancocredicoop.service.core.sender.socket.SocketChannel;
import coop.bancocredicoop.stubs.CoreHost;

import java.util.Collections;

/**
 * Sends one message to the core-host stand-in through a MessageSender and prints the reply.
 */
public class SendExample {

	public static void main(String[] args) throws Exception {
		String text = args.length > 0 ? args[0] : "consulta de saldo 0042";
		try (CoreHost host = new CoreHost(0, false)) {
			MessageSender sender = new MessageSender(Collections.singletonList(new SocketChannel("127.0.0.1", host.getPort(), 5)));
			System.out.println("sent:  " + text);
			System.out.println("reply: " + sender.send(MessageImpl.newInstance(text)).getText());
		}
	}
}
