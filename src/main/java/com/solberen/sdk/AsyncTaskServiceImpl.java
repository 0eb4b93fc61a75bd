/*
 * Supplies a new task object on every call, for mobile account requests, BI events, payment log
 * batches and Google Play purchase logs; SolberenSession uses it by default, and
 * setAsyncTaskService can swap it out for tests.
 */
package com.solberen.sdk;

/**
 * This implementation is used by default.
 *
 */
public class AsyncTaskServiceImpl implements AsyncTaskService {

	@Override
	public MobileAccountAsyncTask getMobileAccountAsyncTask() {
		return new MobileAccountAsyncTask();
	}

	@Override
	public BIEventAsyncTask getBIEventAsyncTask() {
		return new BIEventAsyncTask();
	}

	@Override
	public PaymentLogsAsyncTask getPaymentLogsAsyncTask() {
		return new PaymentLogsAsyncTask();
	}

	@Override
	public PaymentLogGooglePlay getPaymentLogGooglePlay() {
		return new PaymentLogGooglePlay();
	}


}
