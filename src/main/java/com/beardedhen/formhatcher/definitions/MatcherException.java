/*
 * Checked exception with constructors for a message, a cause, or both; its serialVersionUID is
 * fixed at 1.
 */
package com.beardedhen.formhatcher.definitions;

public class MatcherException extends Exception {

	private static final long serialVersionUID = 1;

	public MatcherException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public MatcherException(String msg) {
		super(msg);
	}
	
	public MatcherException(Throwable throwable) {
		super(throwable);
	}
}
