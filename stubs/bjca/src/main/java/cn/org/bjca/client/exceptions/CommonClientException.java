package cn.org.bjca.client.exceptions;

/**
 * Stand-in for the signature server client's exception of this name; see stubs/bjca.
 */
public class CommonClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommonClientException(String message) {
		super(message);
	}
}
