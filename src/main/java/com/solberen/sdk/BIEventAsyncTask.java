package com.solberen.sdk;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class BIEventAsyncTask extends AsyncTask<Void, Void, Integer>{
	
	//The event ID for the "play" event.
	protected static final int EVENT_PLAY = 1;
	
	Exception exception;
	
	//Background thread to make the call.
	@Override
	protected Integer doInBackground(Void... params) {
		// Stays null when the request throws. The session then reports a failure with the stored
		// exception instead of judging a status code.
		Integer statusCode = null;
		try{
			SolberenSession session = SolberenSession.getActiveSession();
			Settings settings = session.getSettings();
			
			//HTTP Request objects
			HttpClient httpclient = new DefaultHttpClient();
			String url = getBIEventUrl();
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
			// The signature covers the resource path and the exact body string, so the same string
			// must be both signed and sent.
			reqSign.sign(httpPost, session.getAppId(), session.getMobileKey(), 
					settings.getBIEventResource(), postBody);
			
			//Execute the request. This will block until the request is finished.
			HttpResponse response = httpclient.execute(httpPost);
			statusCode = response.getStatusLine().getStatusCode();
		}
		catch(Exception e){
			exception = e;
		}
		
		// Null means no response was received. Any code is passed on as is; the session decides
		// what counts as success.
		return statusCode;
	}

    /**
     * This method is called on the UI thread after the background request finishes.
     */
    @Override
    protected void onPostExecute(Integer httpResponseCode) {
    	//Pass along the result to the session.
    	SolberenSession.getActiveSession().postBIEventResult(httpResponseCode, exception);
    }
    
	/**
	 * Utility method to build the BI Event URL from the settings.
	 */
	private String getBIEventUrl(){
		Settings settings = SolberenSession.getActiveSession().getSettings();			
		// The same resource string is also passed to the signature, so the URL and the signed path
		// stay aligned.
		return settings.getBaseUrl() + settings.getBIEventResource();
	}

	/**
	 * Utility method to generate the JSON body of the request.
	 */
	private String getPostBody(){
		SolberenSession session = SolberenSession.getActiveSession();
		String androidId = Utility.getAndroidId(session.getActivity());
		
		JSONObject jsonObj = new JSONObject();
		String body = "";
		try {
			// The event id is fixed; this task only ever sends the play event.
			jsonObj.put("eventId", EVENT_PLAY);
			jsonObj.put("entryTag", "");
			jsonObj.put("playNetwork", session.getSettings().getNetwork());			
			jsonObj.put("appId", session.getAppId());
			jsonObj.put("token", session.getToken());
			jsonObj.put("naid", session.getNaid());
			jsonObj.put("deviceIdentifier", androidId);
			
			body = jsonObj.toString();
		} catch (JSONException e) {
		}
		
		return body;
	}
}
