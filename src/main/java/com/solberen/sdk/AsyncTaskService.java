package com.solberen.sdk;

/**
 * This service class is used to get implementations of the
 * AsyncTask objects that this library uses.
 *
 * The idea behind this service is that these tasks have
 * side-effects that are difficult to test.
 * This class allows for unit tests to replace implementations
 * in SolberenSession with mock implementations for testing.
 *
 */
interface AsyncTaskService {

	/**
	 * Returns a new object to collect the mobile account.
	 *
	 * @return a new MobileAccountAsyncTask
	 */
	MobileAccountAsyncTask getMobileAccountAsyncTask();

	/**
	 * Returns a new object to send the BI Event.
	 *
	 * @return a new BIEventAsyncTask
	 */
	BIEventAsyncTask getBIEventAsyncTask();

	/**
	 * Returns a new object to send payment logs
	 *
	 * @return PaymentLogsAsyncTask
	 */
	PaymentLogsAsyncTask getPaymentLogsAsyncTask();

	/**
	 * Returns a new object to process a google play purchase data
	 *
	 * @return PaymentLogGooglePlay
	 */
	PaymentLogGooglePlay getPaymentLogGooglePlay();

}
