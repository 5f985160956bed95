/*
 * Callback a caller passes to the AuthenticationService methods, with one method per kind of
 * authentication outcome; third-party login delivers a plain string, the others an AuthResponse.
 */
package com.elvotec.mobilesdk.engageweb;

public interface IAuthenticationManagerCallback {
    public void onLoginThirdParty(String result);
	public void onLogin(AuthResponse authResponse );
	public void onUserPrefChanged(AuthResponse authResponse);
	public void onAccountCreated(AuthResponse authResponse );
	public void onAuthConnectionError(AuthResponse authResponse);
    public void onFacebookLogin(AuthResponse authResponse);
	public void onChangedPassword(AuthResponse authResponse);
}
