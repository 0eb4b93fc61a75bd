package com.solberen.sdk;

/**
 * Utility class that implements StatusCallback.
 * Subclasses can override the onNaidSet and onError
 * methods.
 */
public class DefaultStatusCallback implements StatusCallback {

	@Override
	public void call(SolberenSession session, SessionState state, Exception exception) {
		// Other states are ignored; only NAID_SET and CLOSED_NO_NAID reach the overridable hooks.
		switch (state){
		case NAID_SET:
			onNaidSet(session.getNaid());
			break;
		// This is the last case, so no break is needed.
		case CLOSED_NO_NAID :
			onError(state, exception);
		}
	}

	/**
	 * This method will be called once the the SessionState changes
	 * to NAID_SET sucessfully.
	 */
	public void onNaidSet(Long naid){
		
	}
	
	/**
	 * This method will be called whenever the state changes to
	 * SessionState.CLOSED_NO_NAID because the session was unable
	 * to obtain access.
	 */
	public void onError(SessionState state, Exception exception){
		
	}
}
