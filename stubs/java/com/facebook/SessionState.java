// Stand-in for the Facebook SDK 3 (a sign-in service that is not rebuilt here): the session states.
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

	boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}
}
