/*
 * Checked exception type that carries an optional detail message.
 */
package com.dorrevo.bikerace.text;

public class UtilException extends Exception {

	private static final long serialVersionUID = 1L;

	public UtilException() {
		super();
	}

	public UtilException(String detailMessage) {
		super(detailMessage);
	}
}
