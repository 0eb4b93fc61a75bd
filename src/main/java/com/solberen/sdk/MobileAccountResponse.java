package com.solberen.sdk;

/**
 * Represents the response from the server for a MobileAccountRequest
 */
public class MobileAccountResponse {
	//Instance vars are public for internal use only.
	public Long naid;
	public String token;
	
	/**
	 * Values are stored as given. The session treats a null or non-positive naid as failure.
	 */
	public MobileAccountResponse(Long naid, String token){
		this.naid = naid;
		this.token = token;
	}
}
