/*
 * Adds one header to a request. Its value is the app id, a colon and the lowercase hex of the MAC,
 * and the static signature method computes that MAC on its own.
 */
package com.solberen.sdk;

import org.apache.http.client.methods.HttpPost;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request: an HMAC-SHA256 with the mobile key over the resource path and the exact body.
 */
public class RequestSignature {

	public static final String HEADER = "X-Solberen-Signature";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public void sign(HttpPost post, String appId, String mobileKey, String resource, String body) {
		post.addHeader(HEADER, appId + ":" + signature(mobileKey, resource, body));
	}

	public static String signature(String mobileKey, String resource, String body) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(mobileKey.getBytes(UTF8), "HmacSHA256"));
			// The message is the resource, a newline, then the body. For example, resource
			// /payment/log with body {} signs those two joined by a newline, and the 32-byte MAC
			// becomes 64 hex characters.
			return Utility.hex(mac.doFinal((resource + "\n" + body).getBytes(UTF8)));
		} catch (GeneralSecurityException e) {
			// Raised if the platform lacks HmacSHA256 or rejects the key, and rethrown unchecked
			// so sign needs no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
