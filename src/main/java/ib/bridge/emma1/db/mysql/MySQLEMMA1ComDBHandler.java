/*
 * Looks up a client by calling the configured auth procedure with the client id as its single IN
 * parameter, then maps the first returned result set through the shared toAuthResult.
 */
package ib.bridge.emma1.db.mysql;

import ib.bridge.emma1.authentication.EMMA1AuthResult;
import ib.bridge.emma1.db.EMMA1ComDBHandler;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MySQLEMMA1ComDBHandler extends EMMA1ComDBHandler {

	@Override
	public void init() throws IBException {
		super.init();
	}

	@Override
	public EMMA1AuthResult getAuthResult(String clientId, String hashMethod) throws IBException {
		CallableStatement cstmt = null;
		ResultSet rset = null;
		EMMA1AuthResult ar = null;
		
		if (!isConnected())
			throw new DBException("DB Connection is not available.");
		
		// Built from prefix plus name; with prefix P and the default name this is " call
		// Psp_eb_e1com_clientauth_select( ? ); ".
		String strQuery = new StringBuilder(" call ")				
										    .append(cfDbSpPrefix)
                                            .append(cfSpClientAuthSelect)
                                            .append("( ? ); ")
                                            .toString();

		try {				
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, clientId);

			cstmt.execute();				
			rset = cstmt.getResultSet();

			ar = toAuthResult(rset);
		} catch (SQLException e) {
			// SQL failures surface as SysException; the finally block still closes the statement
			// and result set.
			throw new SysException(e);
		} finally {
			// Close errors are swallowed so they cannot replace the result or the exception in
			// flight; a null rset or cstmt ends up in the same catch.
			try {
				rset.close();
			} catch (Exception e) {
			}
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}
		return ar;
	}
}
