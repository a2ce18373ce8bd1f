package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's Session: the sign-in service is not to be had here, so opening
 * a session signs in at once with a generated token and calls the callback; closing clears it.
 * Only the members the app calls.
 */
public class Session {
	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {
		public abstract void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/** Nothing saves a session in this stand-in, so there is none to restore. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * allowLoginUI is ignored: this stub always opens and signs in, unlike the SDK, which without
	 * login UI opens only from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		accessToken = UUID.randomUUID().toString();
		state = SessionState.OPENED;
		request.callback.call(this, state, null);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
