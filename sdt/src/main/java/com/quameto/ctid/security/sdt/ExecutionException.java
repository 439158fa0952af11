/*
 * Error raised when a configuration step or HSM call fails, holding a numeric code and a message.
 */
package com.quameto.ctid.security.sdt;

public class ExecutionException extends CertAPIException {
	private static final long serialVersionUID = -1608563171312804470L;
	
	public ExecutionException() {}
	public ExecutionException(String message) {super(message);}
	public ExecutionException(int exceptionId, String message) {super(exceptionId, message);}
}
