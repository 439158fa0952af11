/*
 * Raised by sendRecvEx when a socket exchange fails, with the transport code as its id; sockProc
 * catches it to fail over.
 */
package com.quameto.ctid.security.sdt;

public class SecuritySocketBrokenException extends CertAPIException {
	private static final long serialVersionUID = -2757915626892970061L;

	public SecuritySocketBrokenException(){};
	public SecuritySocketBrokenException(String message){super(message);}
	public SecuritySocketBrokenException(int exceptionId, String message){super(exceptionId, message);}
}
