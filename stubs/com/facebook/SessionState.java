package com.facebook;

/**
 * Stand-in for the Facebook SDK's session states: the sign-in service is not to be had here.
 * Only the states the app names, plus OPENED.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
