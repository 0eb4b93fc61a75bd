package com.solberen.sdk;

/**
 * Represents the access token used to identify a
 * user.
 */
public final class AccessToken {

    private final String uniqueId;
    private final Long naid;
    private final String token;

    /**
     * Constructor is private to force callers
     * to use the factory methods.
     */
    private AccessToken(String uniqueId, Long naid, String token){
        this.uniqueId = uniqueId;
        this.naid = naid;
        this.token = token;
    }

    /**
     * Factory method.
     */
    public static AccessToken create(String uniqueId, Long naid, String token){
        // Values are stored as given and nothing is checked here; the session rejects a null or
        // non-positive naid.
        return new AccessToken(uniqueId, naid, token);
    }

    /**
     * Factory method for an empty object.
     */
    public static AccessToken createEmptyToken(){
        // The empty token has a null naid, so loadNaid takes the request path and asks the server
        // for a new mobile account.
        return create(null, null, null);
    }


	/**
	 * @return the uniqueId
	 */
	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * @return the naid
	 */
	public Long getNaid() {
		return naid;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

}
