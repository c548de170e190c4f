/*
 * Turns annotated request objects into text messages, sends them through the inherited
 * MessageSender, and turns the reply back into a response object. Both constructors register two
 * creators on the AnnotationProcessor held in a field, and each typed send first sets the class to
 * return on that same processor, then processes the request and later the reply text with it. The
 * class to return therefore lives on the shared processor rather than in the call. Reply text that
 * starts with the error prefix becomes a ServiceException before any parsing is tried.
 */
package coop.bancocredicoop.common.annotation.sender;

import coop.bancocredicoop.common.annotation.AnnotationProcessor;
import coop.bancocredicoop.common.annotation.Request;
import coop.bancocredicoop.common.annotation.Response;
import coop.bancocredicoop.common.annotation.request.MessageClassCreator;
import coop.bancocredicoop.common.annotation.request.RequestFieldAndMethodAnnotationProcessor;
import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ResponseValidatorException;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.common.exception.WrongDataException;
import coop.bancocredicoop.crecerxxi.server.XStreamSerializer;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.service.core.request.Channel;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageBase;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.socket.MessageSender;
import coop.bancocredicoop.service.core.sender.socket.Parser;

import java.util.List;

public class AnnotationMessageSender extends MessageSender {


	/**
	 * Prefix that marks a failed reply; validate compares it case-sensitively against the start of
	 * the reply text.
	 */
	private static final String ERROR = "ERR";
	private AnnotationProcessor processor = new AnnotationProcessor();

	public AnnotationMessageSender() {
		super();
		// Registers the default creators; without this the processor would have nothing to build
		// or parse messages with.
		setProcessor();
	}

	public AnnotationMessageSender(List<Channel> channels) {
		super(channels);
		setProcessor();
	}

	/**
	 * Raw text round trip: the reply text is returned as is, with no error-prefix check and no
	 * parsing.
	 */
	public String send(String message) throws ServiceException {
		Message m = MessageImpl.newInstance(message);
		MessageBase mBack = super.send(m);
		return mBack.getText();
	}

	/**
	 * Send implementations that returns an specific class
	 */
	public Object send(Request request, Class<? extends Response> clazz) throws ServiceException {
		// Must run before process(back), because the same processor uses this class to build the
		// reply object.
		getProcessor().setClassToReturn(clazz);
		Message m = MessageImpl.newInstance(getProcessor().process(request));
		m.setIdentificador(request.getIdentificador());
		// The parser is copied only when the request also implements Message; otherwise the
		// message keeps whatever parser MessageImpl gives it.
		if (request instanceof Message) {
			m.setParser(((Message) request).getParser());
		}
		String back = super.send(m).getText();
		try {
			// Checked before parsing so an error reply is reported with its own text instead of
			// failing in the processor.
			validate(back);
			return getProcessor().process(back);
		} catch (WrongDataException e) {
			throw ExceptionFactory.createServiceException("Error al parsear el mensaje de vuelta", e);
		} catch (ResponseValidatorException rve) {
			throw ExceptionFactory.createServiceException(rve.getMessage());
		}
	}

	public Object send(Request request, Class<? extends Response> clazz,Parser parser) throws ServiceException {
		getProcessor().setClassToReturn(clazz);
		Message m = MessageImpl.newInstance(getProcessor().process(request));
		m.setIdentificador(request.getIdentificador());
		m.setParser(parser);
		MessageBase message = super.send(m);
		String back = message.getText();
		// A reply with no text is read from its XML data instead: it is deserialized to a
		// ResponseTO and its data's string form is then validated and parsed like a text reply.
		if (back == null) {
			ResponseTO response = XStreamSerializer.getInstance().deserializeResponse(message.getData()
					.toString());
			back = response.dataFromXML().toString();
		}
		try {
			validate(back);
			return getProcessor().process(back);
		} catch (WrongDataException e) {
			throw ExceptionFactory.createServiceException(
					"Error al parsear el mensaje de vuelta", e);
		} catch (ResponseValidatorException rve) {
			throw ExceptionFactory.createServiceException(rve
					.getMessage());
		}
	}

	public Object send(Request request, Class<? extends Response> clazz,Parser parser, boolean isAnnotated) throws ServiceException {
		getProcessor().setClassToReturn(clazz);
		Message m = MessageImpl.newInstance(getProcessor().process(request));
		m.setIdentificador(request.getIdentificador());
		m.setParser(parser);
		MessageBase message = super.send(m);
		
		// When false, the processor is skipped for the reply, and the deserialized XML data is
		// returned as is once hasError is false.
		if(isAnnotated){
			String back = message.getText();
			if (back == null) {
				ResponseTO response = XStreamSerializer.getInstance()
						.deserializeResponse(message.getData().toString());
				back = response.dataFromXML().toString();
			}
			try {
				validate(back);
				return getProcessor().process(back);
			} catch (WrongDataException e) {
				throw ExceptionFactory.createServiceException(
						"Error al parsear el mensaje de vuelta", e);
			} catch (ResponseValidatorException rve) {
				throw ExceptionFactory.createServiceException(rve
						.getMessage());
			}
		}
		ResponseTO response = XStreamSerializer.getInstance().deserializeResponse(message.getData().toString());
		if (response.hasError()){
			throw ExceptionFactory.createServiceException("Error al invocar el servicio " + response.getMessage());
		}
		return response.dataFromXML();
	}


	private void validate(String back) throws ServiceException {
		// For example, a reply "ERR..." is thrown whole as the exception message, while "err..."
		// passes through.
		if (back.startsWith(ERROR)) {
			throw ExceptionFactory.createServiceException(back);
		}
	}

	private void setProcessor() {
		// addCreator returns the processor, which lets the two registrations be chained in this
		// order.
		getProcessor().addCreator(new MessageClassCreator()).addCreator(new RequestFieldAndMethodAnnotationProcessor());
	}

	/**
	 * A processor set here replaces the one that has the default creators, so it needs its own
	 * creators.
	 */
	public void setProcessor(AnnotationProcessor processor) {
		this.processor = processor;
	}

	public AnnotationProcessor getProcessor() {
		return processor;
	}
}
