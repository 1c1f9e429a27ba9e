package com.quanemex.gameconnect.api.auth;

/**
 * A {@link GCAuthAuthenticatorHandler} receives the outcome of {@link GCAuthAuthenticator#setup}.
 * Both callbacks have empty default bodies, so a subclass overrides only the ones it needs.
 */
public class GCAuthAuthenticatorHandler {
	public void onSuccess() {}
	public void onFailure() {}
}
