/*
 * Robolectric runs this createConnection in place of the SDK's own for tests that register the
 * shadow, so each Graph request gets a connection opened straight from its URL with only the two
 * headers set below.
 */
package com.solberen.ptandroid;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Android's HTTP client under the Facebook SDK: OpenJDK's refuses a GET with the
 * chunked streaming mode that the SDK sets on every connection, so the mode is left out here.
 */
@Implements(Request.class)
public class ShadowFacebookRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK");
        // Locale.toString joins language and country with an underscore, as in en_US, and that
        // string is sent as the header value.
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
