package com.solberen.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class asynchronously handles making the Mobile Account request to the server.
 *
 */
public class MobileAccountAsyncTask extends AsyncTask<Void, Void, MobileAccountResponse> {

    /**
     * Set only on failure and read in onPostExecute together with a null response.
     */
    private Exception exception;

    /**
     * This method makes the HTTP POST request and parses the response (if it exists).
     * The naid and token are returned as a MobileAccountResponse if all goes well.
     * Otherwise, the error is stored for reporting.
     * This method executes on a background thread.
     */
    @Override
    protected MobileAccountResponse doInBackground(Void... params) {
        String responseBody = "";
        try {
            SolberenSession session = SolberenSession.getActiveSession();
            Settings settings = session.getSettings();

            //HTTP Request objects
            HttpClient httpclient = new DefaultHttpClient();
            // The resource path is used both in the URL and in the signature below.
            String url = settings.getBaseUrl() + settings.getMobileAccountResource();
            HttpPost httpPost = new HttpPost(url);

            //Add all the headers.
            String userAgent = Utility.getUserAgent(session.getActivity(), settings.getVersion());
            httpPost.addHeader("User-Agent", userAgent);

            //Set the body of the request.
            String postBody = getPostBody();
            StringEntity entity = new StringEntity(postBody, "UTF-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);

            //Add the digital Signature Header.
            RequestSignature reqSign = new RequestSignature();
            // The signature is computed over the exact body string that is sent.
            reqSign.sign(httpPost, session.getAppId(),
                         session.getMobileKey(), settings.getMobileAccountResource(), postBody);

            //Execute the request. This will block until the request is finished.
            HttpResponse response = httpclient.execute(httpPost);

            // No body returns null with no exception, so the session closes without a naid and
            // with a null exception.
            if (response.getEntity() == null) {
                return null;
            }

            //Get the response content.
            InputStream ips = response.getEntity().getContent();

            //Parse the response and return it.
            responseBody = Utility.inputStreamToString(ips);
            JSONObject jObj = new JSONObject(responseBody);

            // getLong and getString throw when a key is missing, so that case lands in the
            // JSONException branch.
            Long naid = jObj.getLong("naid");
            String token = jObj.getString("token");
            return new MobileAccountResponse(naid, token);
        } catch (ClientProtocolException e) {
            exception = e;
        } //Catch JSON errors separate to report them.
        catch (JSONException e) {
            // The raw response body becomes the message, so an unparseable reply can be reported.
            exception = new Exception(responseBody, e);
        } catch (IOException e) {
            exception = e;
        }

        return null;
    }

    /**
     * This method is called on the UI thread after the background request finishes.
     */
    @Override
    protected void onPostExecute(MobileAccountResponse response) {
        //Pass along the response to the session.
        SolberenSession.getActiveSession().postMobileAccountResult(response, exception);
    }

    /**
     * Utility method to generate the JSON body of the request.
     */
    private String getPostBody() {
        SolberenSession session = SolberenSession.getActiveSession();
        String uniqueAccountId = session.getUId();
        Long creationDate = session.getUIdCreationDate();
        String androidId = Utility.getAndroidId(session.getActivity());
        String biParams = getBiParams(androidId);

        JSONObject jsonObj = new JSONObject();
        String body = "";
        try {
            jsonObj.put("uniqueAccountId", uniqueAccountId);
            // The creation date is sent only when known and positive, and only as a string.
            if (creationDate != null && creationDate > 0) {
                jsonObj.put("creationDate", String.valueOf(creationDate));
            }
            // biParams is a JSON string nested as a string value, not as an object.
            jsonObj.put("biParams", biParams);
            jsonObj.put("appId", session.getAppId());
            jsonObj.put("network", session.getSettings().getNetwork());
            jsonObj.put("deviceIdentifier", androidId);

            body = jsonObj.toString();
        } catch (JSONException e) {
        }

        return body;
    }

    /**
     * Utility method to generate the JSON string for the biParams required by the
     * mobile account endpoint.
     */
    private String getBiParams(String deviceId) {
        String mac = getMacAddress();
        String macMd5 = "";
        // The hash is computed only for a non-empty MAC; otherwise it stays empty.
        if (mac.length() > 0) {
            macMd5 = Utility.md5(mac);
        }

        JSONObject jsonObj = new JSONObject();
        String body = "";
        try {
            // These three fields are always sent as empty strings.
            jsonObj.put("open_udid", "");
            jsonObj.put("udid", "");
            jsonObj.put("mac", mac);
            jsonObj.put("mac_hash", macMd5);
            jsonObj.put("device_id", deviceId);
            jsonObj.put("advertiser_id", "");

            body = jsonObj.toString();
        } catch (JSONException e) {
        }

        return body;
    }

    /**
     * Returns the MAC address for the device.
     *
     * @return MAC address or empty string if it cannot be found.
     */
    private String getMacAddress() {
        WifiManager manager = (WifiManager) SolberenSession.getActiveSession().getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String mac = info.getMacAddress();

        // A null MAC becomes an empty string, so getBiParams can check its length.
        if (mac == null) {
            mac = "";
        }

        return mac;
    }


}
