/*
 * Static helpers shared by the SDK: the User-Agent text, the device's Android id, reading a stream
 * fully into a UTF-8 string, and MD5 and hex encoding.
 */
package com.solberen.sdk;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Utility {

	static String getUserAgent(Context context, String version) {
		// With version 1.0 this reads SolberenSDK/1.0 (Android release; model; package name), with
		// the device's own values filled in.
		return "SolberenSDK/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "; "
				+ context.getPackageName() + ")";
	}

	static String getAndroidId(Context context) {
		return android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	static String inputStreamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		// Decoding waits until the whole stream is buffered, so a multi-byte character split
		// across two 4096-byte reads still comes out whole.
		return out.toString("UTF-8");
	}

	static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException | IOException e) {
			// Any failure gives an empty string instead of an exception.
			return "";
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Writes two lowercase digits per byte, with negative bytes taken as unsigned: -1
			// gives ff and 10 gives 0a.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
