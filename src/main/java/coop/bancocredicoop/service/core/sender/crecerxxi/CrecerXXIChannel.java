/*
 * HTTP channel that carries the whole message text in the request path and reads the reply body
 * back as a single string. getFullPath builds the URL from the host path, the service path and the
 * message identifier, then adds '?' or '/' and the path-encoded text. receive takes the status
 * code and body from the base class's HTTP method. Timeouts, read failures and
 * TransformerException are each logged and rethrown as a ServiceException built with "ERRRCV" and
 * 2.
 */
package coop.bancocredicoop.service.core.sender.crecerxxi;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.exception.TransformerException;
import coop.bancocredicoop.service.core.sender.http.HttpChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;

public class CrecerXXIChannel extends HttpChannel {

	private static Logger		logger	= Logger.getLogger( CrecerXXIChannel.class );

	public CrecerXXIChannel() {
		super();
	}

	public CrecerXXIChannel(String host, int port, int timeout) {

		super( host, port, timeout );
	}

	public CrecerXXIChannel(String host, int port, int timeout, String pathService) {
		super( host, port, timeout, pathService );
	}
	
	@Override
	public Message receive() throws ServiceException {

		String output = null;
		StringBuffer buffer = new StringBuffer();

		try {

			int code = this.getHttpMethod().getStatusCode();
			if ( code == HttpStatus.SC_OK ) {

				// With no charset given, InputStreamReader decodes the body with the platform
				// default.
				BufferedReader br = new BufferedReader( new InputStreamReader(
						this.getHttpMethod().getResponseBodyAsStream() ) );
				String readLine;
				// readLine drops line terminators, so a multi-line body is joined into one line
				// with no separators.
				while ( ( readLine = br.readLine() ) != null )
					buffer.append( readLine );
				
				output = buffer.toString();
				logger.debug( "Readed [" + output + "]" + "(" + this.getHttpClient() + ")" );

				br.close();
				return MessageImpl.newInstance( output );

			}
			else {
				throw new ConnectionServiceException( "Se ha obtenido una respuesta HTML con codigo de error["
						+ code + "]. Respuesta obtenida: [" + (( output != null ) ? output : this.getHttpMethod().getStatusText()) + "]" );
			}

		}
		catch( SocketTimeoutException toexc ) {
			// SocketTimeoutException extends IOException, so this catch must come first to get its
			// own log line; both paths throw the same kind of ServiceException.
			ServiceException iexc = ExceptionFactory.createServiceException( toexc, "ERRRCV", 2 );
			iexc.initCause( toexc );
			logger.error( "InteractionTCPRA, CANCELA LA RECEPCION DE DATOS POR TIMEOUT", toexc );
			throw iexc;
		}
		catch (IOException e) {
			ServiceException iexc = ExceptionFactory.createServiceException( e, "ERRRCV", 2 );
			iexc.initCause( e );
			logger.error( "InteractionTCPRA, FALLA LA RECEPCION DE DATOS", e );
			throw iexc;
		}
		catch( TransformerException re ) {
			ServiceException iexc = ExceptionFactory.createServiceException( re, "ERRRCV", 2 );
			iexc.initCause( re );
			logger.error( "InteractionTCPRA, FALLA LA CONVERSION DE DATOS RECIBIDOS", re );
			throw iexc;
		}
	}

	@Override
	protected String getFullPath(Message message) throws URIException {
		StringBuffer path = new StringBuffer();
		String text = message.getText();

		// Characters not allowed in a URI path are escaped from their ISO-8859-1 bytes, so a space
		// becomes %20.
		String encoded = URIUtil.encodePath( text, "ISO-8859-1" );

		path.append( this.getPathService() ).append( "/" ).append( message.getIdentificador() );

		// Query messages carry the text as a query string (service/ID?text); all others carry it
		// as another path segment (service/ID/text).
		if ( message.isQueryMessage() )
			path.append( "?" );
		else
			path.append( "/" );

		path.append( encoded );

		// The host part from createHostPath goes in front of the assembled path.
		return this.createHostPath() + path.toString();

	}

	@Override
	public String toString() {
		return super.toString();
	}

}
