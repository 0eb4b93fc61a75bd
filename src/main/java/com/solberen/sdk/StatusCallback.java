/*
 * Gets the session, its new state and an exception together in one call.
 */
package com.solberen.sdk;

/**
 * Receives each change of a session's state.
 */
public interface StatusCallback {

	void call(SolberenSession session, SessionState state, Exception exception);
}
