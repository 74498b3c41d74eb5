// Stand-in for the Firebase Instance ID SDK: one push token per install, made on first use and
// kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final String PREFS = "stand_in_firebase_iid";
	private static final String KEY_TOKEN = "token";
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance()
	{
		return INSTANCE;
	}

	/** The install's token; null only while no application is running to keep it. */
	public synchronized String getToken()
	{
		Context app = ActivityThread.currentApplication();
		if (app == null)
			return null;
		SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		// Made at once here; the real SDK may first return null.
		if (token == null)
		{
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}
}
