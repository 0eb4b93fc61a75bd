/*
 * Lists the states a session passes through and groups them into pending and closed for callers.
 */
package com.solberen.sdk;

/**
 * The states of a SolberenSession.
 */
public enum SessionState {
	OPENING, REQUESTING_NAID, NAID_SET, CLOSED, CLOSED_NO_NAID, SENDING_BI_EVENT, BI_EVENT_SENT, BI_EVENT_FAILED;

	/**
	 * True while a request of the session is pending.
	 */
	public boolean inProgress() {
		// NAID_SET, BI_EVENT_SENT, BI_EVENT_FAILED and both closed states all count as not
		// pending.
		return this == OPENING || this == REQUESTING_NAID || this == SENDING_BI_EVENT;
	}

	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_NO_NAID;
	}
}
