/*
 * Four overloads of one login check, with or without a group code, taking the password either as
 * text or as bytes with a hash seed.
 */
package ib.bridge.authentication;

import ib.frame.exception.IBException;

/**
 * Checks a client's login against the bridge's client store.
 */
public interface IAuthHandler {
	AuthResult verifyAuth(String clientId, byte[] clientPwd, byte[] hashSeed) throws IBException;

	AuthResult verifyAuth(String clientId, String clientPwd) throws IBException;

	AuthResult verifyAuth(String groupCode, String clientId, byte[] clientPwd, byte[] hashSeed)
			throws IBException;

	AuthResult verifyAuth(String groupCode, String clientId, String clientPwd) throws IBException;
}
