/*
 * Checked exception for a failed authorization; the no-argument form carries an empty message, not
 * null.
 */
package com.welvitix.interapp;

public class NotAuthorizedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedException() {
		super("");
	}

	public NotAuthorizedException(String message) {
		super(message);
	}

	public NotAuthorizedException(Throwable cause) {
		super(cause);
	}
}
