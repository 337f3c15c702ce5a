/*
 * Declares the one accessor a login reply must offer: its authentication token.
 */
package com.beardedhen.formhatcher.server.requests.login;

public interface BaseLoginResponse {

	public String getAuthenticationToken();

}
