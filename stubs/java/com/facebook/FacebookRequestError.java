// Stand-in for the Facebook SDK 3 (a sign-in service that is not rebuilt here): why a request failed.
package com.facebook;

public class FacebookRequestError {

	private final Exception exception;

	FacebookRequestError(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}
}
