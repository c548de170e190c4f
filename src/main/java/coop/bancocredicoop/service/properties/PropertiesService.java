/*
 * Builds a MessageSender from one entry of sender_properties.properties. getMessageSender reads
 * the entry by id, parse splits it on commas into channel specs, and parseChannel turns each spec
 * into a channel. Each spec is a set of pipe-separated fields, and validate first checks that it
 * has at least four. The first field picks an eform channel, an xmlchannel, or a host channel; any
 * other value also gives a host channel. Hooks and transformers are created by class name through
 * reflection, so each named class needs an accessible no-argument constructor.
 */
package coop.bancocredicoop.service.properties;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.service.core.request.Channel;
import coop.bancocredicoop.service.core.response.transformer.NullTransformer;
import coop.bancocredicoop.service.core.sender.host.HostChannel;
import coop.bancocredicoop.service.core.sender.http.EFormsChannel;
import coop.bancocredicoop.service.core.sender.http.HttpChannelHookStrategy;
import coop.bancocredicoop.service.core.sender.socket.MessageSender;
import coop.bancocredicoop.service.core.transform.MessageTransformer;
import coop.bancocredicoop.services.interfaces.client.XMLChannel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PropertiesService {
	
	private static Logger logger = Logger.getLogger(PropertiesService.class);
	
	private String fileName = "sender_properties.properties";
	/**
	 * A regex, since String.split takes one; the backslashes make the pipe literal instead of
	 * meaning alternation.
	 */
	private static String PROPERTY_SEPARATOR = "\\|";
	private static String CHANNEL_SEPARATOR = ",";
	/**
	 * Minimum field count that validate demands: type, host:port, timeout and one more field.
	 */
	private static int SPLIT_LENGTH = 4;
	
	public MessageSender getMessageSender(String id){
		String property = PropertiesUtil.getInstance().getProperties(fileName,id);
		return parse(property);
	}
	
	private MessageSender parse(String property){
		MessageSender ms = new MessageSender();
		List channels = new ArrayList();
		
		// Channels are added in the order they are written, so "eform|...,host|..." puts the eform
		// channel first.
		String[] stringChannels = property.split(CHANNEL_SEPARATOR);
		for (int i=0;i<stringChannels.length;i++){
			channels.add(parseChannel(stringChannels[i]));
		}
		ms.setChannels(channels);
		return ms;
	}
	
	private Channel parseChannel(String property){
		validate(property);
		String[] urlBase;
		String host;
		int port;
		int timeout;
		// String.split drops trailing empty fields, so "host|srv:80|500|A|" yields four fields,
		// not five.
		String[] splits = property.split(PROPERTY_SEPARATOR);
		
		MessageTransformer senderTransformer;
		MessageTransformer receiverTransformer;
		
		senderTransformer = new NullTransformer();
		receiverTransformer = new NullTransformer();
		
		
		// In every branch the host:port field is split on its colon; a port without a colon, or a
		// non-numeric port or timeout, throws here before any channel is built.
		if (splits[0].equals("eform")){
			urlBase = splits[1].split(":");
			host = urlBase[0];
			port = Integer.parseInt(urlBase[1]);
			timeout = Integer.parseInt(splits[2]);
			
			EFormsChannel channel = new EFormsChannel(host, port, timeout);
			channel.setPathService(splits[3]);
			try {
				// The fifth field optionally names an HttpChannelHookStrategy. Any failure only
				// gets logged, including a missing field in a four-field spec, and the channel
				// keeps the strategy it already had.
				channel.setHookServiceStrategy((HttpChannelHookStrategy)Class.forName(splits[4]).newInstance());
			} catch (Exception e) {
				// Se puede suceder que no exista el hook
				logger.debug("No se ha podido settear el hook ["+(splits.length > 4 ? splits[4] : "")+"], usando el default....",e);
			}
			// The parameter name is set only when there are exactly six fields; with seven or more
			// it is left unset.
			if (splits.length==6) {
				channel.setParamName(splits[5]);
			}
			return channel;
		}else if (splits[0].equals("xmlchannel")){
			urlBase = splits[1].split(":");
			host = urlBase[0];
			port = Integer.parseInt(urlBase[1]);
			timeout = Integer.parseInt(splits[2]);
			
			XMLChannel channel = new XMLChannel(host, port, timeout);
			channel.setPathService(splits[3]);
			return channel;
		}else{
			// Any first field other than eform or xmlchannel is handled as a host channel.
			urlBase = splits[1].split(":");
			host = urlBase[0];
			port = Integer.parseInt(urlBase[1]);
			timeout = Integer.parseInt(splits[2]);
			Channel channel = new HostChannel(host, port, timeout);
			try {
				senderTransformer = (MessageTransformer)Class.forName(splits[3]).newInstance();
				// Unlike the eform hook, both transformers are required. In a four-field spec,
				// splits[4] throws ArrayIndexOutOfBoundsException, which becomes a program
				// exception in the same way as the reflection errors.
				receiverTransformer = (MessageTransformer)Class.forName(splits[4]).newInstance();
			} catch (InstantiationException e) {
				throw ExceptionFactory.createProgramException("Error en la configuracion del properties",e);
			} catch (IllegalAccessException e) {
				throw ExceptionFactory.createProgramException("Error en la configuracion del properties",e);
			} catch (ClassNotFoundException e) {
				throw ExceptionFactory.createProgramException("Error en la configuracion del properties",e);
			} catch (ArrayIndexOutOfBoundsException e) {
				// the receiverTransformer is missing
				throw ExceptionFactory.createProgramException("Error en la configuracion del properties",e);
			}
			
			// For example, "...|A|B|true" turns end punctuation on; any other sixth value, or a
			// different field count, leaves the channel's default.
			if (splits.length == 6 && (splits[5].equals("true")||splits[5].equals("false"))) 
				channel.setEndPuntuation(Boolean.valueOf(splits[5]).booleanValue());
			
			channel.setSenderTransformer(senderTransformer);
			channel.setReceiverTransformer(receiverTransformer);
			return channel;
		}
	}
	
	/**
	 * Returns the raw entry text, without splitting or validating it.
	 */
	public String getProperty(String id){
		return PropertiesUtil.getInstance().getProperties(fileName,id);
	}
	private void validate(String property){
		String[] splits = property.split(PROPERTY_SEPARATOR);
		// Counts the fields with the same separator that parseChannel uses, so a spec with fewer
		// than four fields fails with the expected-format message instead of an index error.
		if (splits.length<SPLIT_LENGTH)
			throw ExceptionFactory.createProgramException("Error en la configuracion del properties.")
						.addInfo("Formato ","El formato de configuraci\ufffdn es canal|host:port|timeout|" +
								"senderTransformer|receiveTransformer|endPuntuation|paramName");
	}
}
