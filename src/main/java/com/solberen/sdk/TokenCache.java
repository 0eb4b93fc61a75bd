/*
 * Stores the naid, unique id and token in one private preferences file and reads them back as a
 * Bundle. hasTokenInformation decides whether a loaded Bundle is complete, and createAccessToken
 * turns it into an AccessToken. The play event time has its own save and get, and clear wipes
 * every key.
 */
package com.solberen.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Keeps the naid, unique id, token and play event time in the app's private preferences.
 */
public class TokenCache {

	private static final String PREFS = "com.solberen.sdk.TokenCache";
	private static final String NAID = "naid";
	private static final String UNIQUE_ID = "unique_id";
	private static final String TOKEN = "token";
	private static final String PLAY_EVENT_TS = "play_event_ts";

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public Bundle load(Context context) {
		SharedPreferences prefs = prefs(context);
		Bundle bundle = new Bundle();
		// The naid is copied only when it is stored, so hasTokenInformation can tell a missing
		// naid from a stored 0.
		if (prefs.contains(NAID)) {
			bundle.putLong(NAID, prefs.getLong(NAID, 0));
		}
		bundle.putString(UNIQUE_ID, prefs.getString(UNIQUE_ID, null));
		bundle.putString(TOKEN, prefs.getString(TOKEN, null));
		return bundle;
	}

	public void save(Context context, Bundle bundle) {
		// All four keys are written in one commit, and a long that is missing from the bundle is
		// written as 0.
		prefs(context).edit()
			.putLong(NAID, bundle.getLong(NAID))
			.putString(UNIQUE_ID, bundle.getString(UNIQUE_ID))
			.putString(TOKEN, bundle.getString(TOKEN))
			.putLong(PLAY_EVENT_TS, bundle.getLong(PLAY_EVENT_TS))
			.commit();
	}

	public void clear(Context context) {
		prefs(context).edit().clear().commit();
	}

	public boolean hasTokenInformation(Bundle bundle) {
		// All three parts are needed, so a loaded Bundle without a stored naid fails here even
		// when both strings are set.
		return bundle.containsKey(NAID) && bundle.getString(UNIQUE_ID) != null && bundle.getString(TOKEN) != null;
	}

	public AccessToken createAccessToken(Bundle bundle) {
		return AccessToken.create(bundle.getString(UNIQUE_ID), bundle.getLong(NAID), bundle.getString(TOKEN));
	}

	public void savePlayEvent(Context context, long timestamp) {
		prefs(context).edit().putLong(PLAY_EVENT_TS, timestamp).commit();
	}

	public Long getPlayEvent(Context context) {
		SharedPreferences prefs = prefs(context);
		// Returns null rather than 0 when no time was ever stored.
		return prefs.contains(PLAY_EVENT_TS) ? prefs.getLong(PLAY_EVENT_TS, 0) : null;
	}
}
