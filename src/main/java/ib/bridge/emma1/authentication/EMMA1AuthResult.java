package ib.bridge.emma1.authentication;

import ib.bridge.authentication.AuthResult;

public class EMMA1AuthResult extends AuthResult {
	private String authResCode ;
	
	public void setAuthStrResCode(String authRescode) {
		this.authResCode = authRescode;
	}
	
	public String getAuthStrResCode() { return authResCode;}
}
