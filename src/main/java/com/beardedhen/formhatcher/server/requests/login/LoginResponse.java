/*
 * Holds a login reply that Gson fills from the access_token and expires_in keys, and hands out the
 * access token as the authentication token.
 */
package com.beardedhen.formhatcher.server.requests.login;

import com.google.gson.annotations.SerializedName;

public class LoginResponse implements BaseLoginResponse {

	@SerializedName("access_token")
	private String token;
	@SerializedName("expires_in")
	private int expiresIn;
	
	@Override
	public String getAuthenticationToken() {
		return token;
	}

	/**
	 * Both flags are fixed to false, whatever the server sent.
	 */
	public boolean getUpdateOptionLists() {
		return false;
	}

	public boolean getReconfigureApp() {
		return false;
	}
	
}
