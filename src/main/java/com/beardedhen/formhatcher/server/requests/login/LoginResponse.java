package com.beardedhen.formhatcher.server.requests.login;

import com.b.a.a.b_2;

/**
 * Login reply; fields are bound from the JSON keys named in the annotations.
 */
public class LoginResponse implements BaseLoginResponse {

	@b_2(a = "access_token")
	private String token;
	@b_2(a = "expires_in")
	private int expiresIn;
	
	@Override
	public String getAuthenticationToken() {
		return token;
	}

	/**
	 * Always false; a login never asks for option lists to be refreshed.
	 */
	public boolean getUpdateOptionLists() {
		return false;
	}

	/**
	 * Always false; a login never asks for the app to be reconfigured.
	 */
	public boolean getReconfigureApp() {
		return false;
	}
	
}
