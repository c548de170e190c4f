/*
 * Turns a T24 response into plain text: from the first quote on, it splits at commas, strips each
 * row's surrounding quotes and first four characters, and joins the rows. The raw response is
 * stored so that responseSize can cap the output at its length; rowSize returns 0 here, so rows
 * keep their full width unless a subclass overrides it.
 */
package coop.bancocredicoop.service.core.response.transformer;

import coop.bancocredicoop.service.core.transform.MessageTransformer;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class T24ReceiverTransformer implements MessageTransformer {
	
	private static Logger		logger	= Logger.getLogger( T24ReceiverTransformer.class );
	private String response;
	
	public String transform(String t24Response) {
      int lengthIdentificator = 4;
      this.response = t24Response;
      logger.info( "T24 Response: [" + t24Response + "]" );
      StringBuffer output = new StringBuffer();
      output.append( "" );

      // The rows start at the first quote; a response without one has no rows.
      int firstQuote = t24Response.indexOf( "\"" );
      String data = firstQuote == -1 ? "" : t24Response.substring( firstQuote );

      StringTokenizer filas = new StringTokenizer( data, "," );

      while ( filas.hasMoreTokens() ) {
    	  
        String rowAux = filas.nextToken();
        rowAux = rowAux.replaceAll("^\"|\"$", "");
        String row = rowAux.substring( lengthIdentificator );
        if ( rowSize() > 0 )
          if ( row.length() > rowSize() )
            row = row.substring( 0, rowSize() );
        if ( responseSize() > 0 )
          if ( ( output.length() + row.length() ) < responseSize() )
            output.append( row );
      }

      logger.info( "Plugin response: [" + output + "]" );
      return output.toString();
	}

    protected int rowSize() {
        return 0;
    }

    public int responseSize() {
        return response.length();
    }

}
