/*
 * Checked exception with constructors for a message, a cause, or both; its serialVersionUID is
 * fixed at 1.
 */
package com.beardedhen.formhatcher.definitions;

public class TransformException extends Exception {

	private static final long serialVersionUID = 1;

	public TransformException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public TransformException(String msg) {
		super(msg);
	}
	
	public TransformException(Throwable throwable) {
		super(throwable);
	}
}
