/*
 * Extends the shared auth result with a string result code, set to "100" on success and "200" on
 * failure.
 */
package ib.bridge.emma1.authentication;

import ib.bridge.authentication.AuthResult;

public class EMMA1AuthResult extends AuthResult {
	private String authStrResCode ;
	
	public void setAuthStrResCode(String authStrResCode) {
		this.authStrResCode = authStrResCode;
	}
	
	public String getAuthStrResCode() { return authStrResCode;}
}
