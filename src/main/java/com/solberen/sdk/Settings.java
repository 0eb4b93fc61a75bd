/*
 * Reads the application's meta-data once, in the constructor, and answers each getter by prefixed
 * lookup, so getAppId reads com.solberen.sdk.AppId. The version and the three request resources
 * are fixed in code, and callers append a resource to getBaseUrl.
 */
package com.solberen.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's settings, read from the host app's manifest meta-data (com.solberen.sdk.*).
 */
public class Settings {

	private static final String VERSION = "1.0";
	private static final String PREFIX = "com.solberen.sdk.";

	private final Bundle metaData;

	public Settings(Activity activity) {
		Bundle data = null;
		try {
			data = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// If there is no meta-data, or the package lookup fails, an empty Bundle is used, so every
		// getter returns an empty string instead of failing.
		metaData = data != null ? data : new Bundle();
	}

	private String get(String name) {
		Object value = metaData.get(PREFIX + name);
		// toString is needed because the manifest can hand a number back as an Integer or a Float;
		// a numeric value 42 comes out as "42".
		return value != null ? value.toString() : "";
	}

	public String getAppId() {
		return get("AppId");
	}

	public String getMobileKey() {
		return get("MobileKey");
	}

	public String getEnv() {
		return get("Env");
	}

	public String getNetwork() {
		return get("Network");
	}

	public String getBaseUrl() {
		return get("BaseUrl");
	}

	public String getMatAdvertiserId() {
		return get("MatAdvertiserId");
	}

	public String getMatAppKey() {
		return get("MatAppKey");
	}

	public String getMatSiteId() {
		return get("MatSiteId");
	}

	public String getVersion() {
		return VERSION;
	}

	public String getMobileAccountResource() {
		return "/mobile/account";
	}

	public String getBIEventResource() {
		return "/bi/event";
	}

	public String getPaymentLogResource() {
		return "/payment/log";
	}
}
