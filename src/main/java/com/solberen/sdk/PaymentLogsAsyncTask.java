/*
 * Posts each payment log on a background thread as a signed JSON request to the base URL plus the
 * payment-log resource, and marks a log sent only on a 2xx answer. On the main thread it hands the
 * whole list back to the active session, sent or not. Settings, ids and keys all come from
 * SolberenSession.getActiveSession(), so a session must be active both when the task runs and when
 * it finishes.
 */
package com.solberen.sdk;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends payment logs to the server, one request each, and hands them back to the session.
 */
public class PaymentLogsAsyncTask extends AsyncTask<Void, Void, List<PaymentLog>> {

	private List<PaymentLog> logs;

	/**
	 * Must be called before execute, because doInBackground iterates this list.
	 */
	public PaymentLogsAsyncTask setPaymentLogs(List<PaymentLog> logs) {
		this.logs = logs;
		return this;
	}

	@Override
	protected List<PaymentLog> doInBackground(Void... params) {
		SolberenSession session = SolberenSession.getActiveSession();
		Settings settings = session.getSettings();
		String resource = settings.getPaymentLogResource();
		HttpClient httpclient = new DefaultHttpClient();

		for (PaymentLog log : logs) {
			// Counted before the try, so a request that throws still uses up an attempt. The count
			// goes out as attempts in the body, which is 1 on a log's first send.
			log.incrementAttemptCount();
			try {
				HttpPost httpPost = new HttpPost(settings.getBaseUrl() + resource);
				httpPost.addHeader("User-Agent", Utility.getUserAgent(session.getActivity(), settings.getVersion()));
				String postBody = getPostBody(log);
				StringEntity entity = new StringEntity(postBody, "UTF-8");
				entity.setContentType("application/json");
				httpPost.setEntity(entity);
				// Signed only after the body is final, because the signature covers these exact
				// body characters.
				new RequestSignature().sign(httpPost, session.getAppId(), session.getMobileKey(), resource, postBody);

				HttpResponse response = httpclient.execute(httpPost);
				int statusCode = response.getStatusLine().getStatusCode();
				if (response.getEntity() != null) {
					// Closing the content releases the connection, so the next log in the loop can
					// reuse the same client.
					response.getEntity().getContent().close();
				}
				// Any status from 200 to 299 marks the log sent, so 204 counts; 302 or 500 leave
				// it unsent.
				log.setIsSent(statusCode >= 200 && statusCode <= 299);
			} catch (Exception e) {
				// The log stays unsent and is queued for a retry.
			}
		}
		return logs;
	}

	@Override
	protected void onPostExecute(List<PaymentLog> result) {
		SolberenSession.getActiveSession().postPaymentLogsAsyncTaskResult(result);
	}

	private String getPostBody(PaymentLog log) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("id", log.getId());
		jsonObj.put("appId", log.getAppId());
		jsonObj.put("naid", log.getNaid());
		jsonObj.put("deviceIdentifier", log.getAndroidId());
		jsonObj.put("receipt", log.getReceipt());
		jsonObj.put("freeFormatPrice", log.getFreeFormatPrice());
		jsonObj.put("priceAmountCents", log.getPriceAmountCents());
		jsonObj.put("priceCurrencyCode", log.getPriceCurrencyCode());
		jsonObj.put("country", log.getCountry());
		jsonObj.put("lang", log.getLang());
		jsonObj.put("platform", log.getPlatform());
		jsonObj.put("transactionId", log.getTransactionId());
		jsonObj.put("productId", log.getProductId());
		jsonObj.put("packageName", log.getPackageName());
		jsonObj.put("attempts", log.getAttemptCount());
		return jsonObj.toString();
	}
}
