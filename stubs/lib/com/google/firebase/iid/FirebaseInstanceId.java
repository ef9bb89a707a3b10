/*
 * Stand-in for Firebase's FirebaseInstanceId (not served by any registry here), compiled with the app.
 * It hands out one push token per process, as Firebase does for an installation.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private final String token = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}
}
