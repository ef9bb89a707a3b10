/*
 * Stand-in for Firebase's FirebaseInstanceId (not served by any registry here), compiled with the app.
 * It hands out one push token per process, as Firebase does for an installation; deleteInstanceId() drops it, and
 * the next getToken() hands out a new one (Firebase then calls FirebaseInstanceIdService.onTokenRefresh()).
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private String token = newToken();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized String getToken() {
		if (token == null) {
			token = newToken();
		}
		// Never null here; Firebase returns null until a token exists.
		return token;
	}

	public synchronized void deleteInstanceId() {
		token = null;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
