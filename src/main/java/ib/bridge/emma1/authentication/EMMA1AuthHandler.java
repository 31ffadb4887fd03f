/*
 * Checks a client's id and password against the client row that an EMMA1 DB handler returns, and
 * yields an EMMA1AuthResult. Two forms are supported. In the hashed form, the supplied password
 * bytes must equal the MD5 hex of seed plus stored password. In the plain form, the password is
 * compared directly. Each call connects the shared DB handler, looks the client up and closes it
 * again in finally, whatever the outcome. A match sets string code "100"; every other outcome,
 * including exceptions, sets "200" with numeric code 1002.
 */
package ib.bridge.emma1.authentication;

import ib.bridge.authentication.AuthResult;
import ib.bridge.authentication.IAuthHandler;
import ib.bridge.emma1.db.EMMA1ComDBHandler;
import ib.frame.exception.IBException;
import ib.frame.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA1AuthHandler implements IAuthHandler {
	static final Logger logger = LoggerFactory.getLogger(EMMA1AuthHandler.class);
	/**
	 * Created once by init and reused by every verifyAuth call, each of which connects before the
	 * lookup and closes after it.
	 */
	EMMA1ComDBHandler   dbHandler = null;
	
	public EMMA1AuthHandler() throws IBException {
		init();
	}
	public void init() throws IBException {
		
		dbHandler = EMMA1ComDBHandler.getDBHander();
	}
	
	@Override
	public AuthResult verifyAuth(String clientId, byte[] clientPwd, byte[] hashSeed)
			throws IBException {
		EMMA1AuthResult result = null;
		boolean res = false;
		
		try {
			dbHandler.connect();
		
			if (clientId != null && clientPwd != null && hashSeed != null) {
				clientId = clientId.trim();
	
				String password = null;
				String seed = null;
	
				if (clientPwd.length > 0) {
					password = new String(clientPwd);
				}
				if (hashSeed.length > 0) {
					seed = new String(hashSeed);
				}
				
				// Only the id is trimmed; password and seed bytes are used as given, so
				// surrounding spaces in them take part in the hash and comparison.
				if (clientId.length() > 0 && password != null && seed != null) {
					result = dbHandler.getAuthResult(clientId, seed);
					if (result.getClientPwd() == null || result.getClientPwd().trim().length() <= 0) 
					{
					}
					else {
						// expected password is the MD5 hex of seed + stored password
						String temp = seed + result.getClientPwd().trim();
						temp = StringUtil.getMD5HexString(temp.getBytes());
						// Exact, case-sensitive comparison, so the client must send the hex in the
						// same letter case that getMD5HexString produces; e.g. seed "abc" with
						// stored "pw" must match the MD5 hex of "abcpw".
						if (password.equals(temp))
						{
							result.setAuthStrResCode("100");
							res = true;
						}
					}
				}
			}
			// Reached on null or empty input, an empty stored password or a mismatch; a DB result
			// that already exists is kept, so its row fields stay filled while the codes mark
			// failure.
			if (res == false) {
				if (result == null)
					result = new EMMA1AuthResult();
				result.setAuthStrResCode("200");
				result.setAuthResCode(1002);
			}
		} catch (Exception e) {
			// Exceptions from connect or lookup are logged and turned into the same failure codes
			// rather than thrown to the caller.
			if(result == null) 
				result = new EMMA1AuthResult();
			result.setAuthStrResCode("200");
			result.setAuthResCode(1002);
			logger.error("Auth Exception", e);
		}
		finally {
			dbHandler.close();			
		}
		return result;
	}

	@Override
	public AuthResult verifyAuth(String clientId, String clientPwd)
			throws IBException {
		EMMA1AuthResult result = null;
		boolean res = false;
		
		try {
			dbHandler.connect();
			if (clientId != null && clientPwd != null) {
				clientId = clientId.trim();
				clientPwd = clientPwd.trim();
			
				if (clientId.length() > 0 && clientPwd.length() > 0) {
					// "NONE" goes in as the hashMethod argument, which the MySQL and Oracle
					// lookups do not read.
					String seed = "NONE";
					result = dbHandler.getAuthResult(clientId, seed);
					if (result.getClientPwd() == null || result.getClientPwd().trim().length() <= 0) 
					{
					}
					else {
						String temp = result.getClientPwd().trim();
						// Both sides are trimmed before this exact comparison, so "pw " and "pw"
						// match.
						if (temp.equals(clientPwd))
						{
							result.setAuthStrResCode("100");
							res = true;
						}
					}
				}
			}
			if (res == false) {
				if (result == null)
					result = new EMMA1AuthResult();
				result.setAuthStrResCode("200");
				result.setAuthResCode(1002);
			}
		} catch (Exception e) {
			if(result == null) 
				result = new EMMA1AuthResult();
			result.setAuthStrResCode("200");
			result.setAuthResCode(1002);
			logger.error("Auth Exception", e);
		}
		finally {
			dbHandler.close();			
		}
		return result;
	}

	@Override
	public AuthResult verifyAuth(String groupCode, String clientId, byte[] clientPwd,
			byte[] hashSeed) throws IBException {
		// The group-code variants are not supported by this handler.
		throw new UnsupportedOperationException();
	}

	@Override
	public AuthResult verifyAuth(String groupCode, String clientId, String clientPwd)
			throws IBException {
		throw new UnsupportedOperationException();
	}
}
