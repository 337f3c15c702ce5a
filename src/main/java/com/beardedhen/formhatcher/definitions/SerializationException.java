/*
 * Checked exception built from a message, a cause, or both, with a serialVersionUID fixed at 1.
 */
package com.beardedhen.formhatcher.definitions;

public class SerializationException extends Exception {

	private static final long serialVersionUID = 1;

	public SerializationException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public SerializationException(String msg) {
		super(msg);
	}
	
	public SerializationException(Throwable throwable) {
		super(throwable);
	}
}
