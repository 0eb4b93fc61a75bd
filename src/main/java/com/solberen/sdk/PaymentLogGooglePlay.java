/*
 * Wraps one payment log in a one-element list and starts a PaymentLogsAsyncTask on it, so a single
 * log takes the same send and hand-back path as a batch.
 */
package com.solberen.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one Google Play payment log now; a log that is not sent joins the retry queue.
 */
public class PaymentLogGooglePlay {

	public void log(Context context, PaymentLog log) {
		List<PaymentLog> logs = new ArrayList<PaymentLog>();
		logs.add(log);
		new PaymentLogsAsyncTask().setPaymentLogs(logs).execute();
	}
}
