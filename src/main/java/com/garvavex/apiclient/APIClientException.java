/*
 * Carries the message whose prefix callMethod uses to choose retries.
 */
package com.garvavex.apiclient;

public class APIClientException extends Exception {
	private static final long serialVersionUID = 1L;
	public APIClientException(String message) {
		super(message);
	}
}
