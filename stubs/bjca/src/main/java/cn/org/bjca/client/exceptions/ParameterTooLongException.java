package cn.org.bjca.client.exceptions;

/**
 * Stand-in for the signature server client's exception of this name; see stubs/bjca.
 */
public class ParameterTooLongException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParameterTooLongException(String message) {
		super(message);
	}
}
