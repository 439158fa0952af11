package com.quameto.ctid.security.sdt;

/**
 * Base of the client's unchecked exceptions. exceptionId keeps the HSM status, transport or
 * configuration error code for the caller.
 */
public class CertAPIException extends RuntimeException {
	private static final long serialVersionUID = 4180338409207474437L;

	protected int exceptionId;

	public CertAPIException() {}
	public CertAPIException(String message) {super(message);}
	public CertAPIException(int exceptionId, String message) {
		super(message);
		this.exceptionId = exceptionId;
	}

	public int getExceptionId() {
		return exceptionId;
	}
}
