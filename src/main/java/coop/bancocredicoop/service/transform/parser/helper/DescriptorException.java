/*
 * Checked exception with three constructors (no arguments, a message, or a message with a cause),
 * each handing its arguments to Exception.
 */
package coop.bancocredicoop.service.transform.parser.helper;

public class DescriptorException extends Exception {

	private static final long serialVersionUID = -8904034737757784132L;

	public DescriptorException(){
		super();
	}
	public DescriptorException(String message){
		super(message);
	}
	
	public DescriptorException(String message, Throwable e){
		super(message, e);
	}	
}
