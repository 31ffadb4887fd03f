package ib.bridge.emma1.db.mysql;

import ib.bridge.emma1.authentication.EMMA1AuthResult;
import ib.bridge.emma1.db.EMMA1ComDBHandler;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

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

			if (rset != null && rset.next()) {
				ar = new EMMA1AuthResult();

				// bridge에 설정된 값은 성공, 실패 상관없이 리턴
				ar.setAuthStrResCode("100"); 

				ar.setGroupCode(rset.getString("group_code"));
				ar.setClientCode(rset.getString("client_code"));
				ar.setClientId(rset.getString("client_id"));
				ar.setClientPwd(rset.getString("client_pwd"));
				
				ar.setUseBilling(rset.getString("credit_check_yn").equalsIgnoreCase("y") && rset.getString("group_credit_check_yn").equalsIgnoreCase("y"));
				ar.setUseSpamCheck(rset.getString("spam_check_yn").equalsIgnoreCase("y"));

				ar.setUseTranInfo(rset.getString("use_tran_info").equalsIgnoreCase("y"));
				ar.setUseSmsMt(rset.getString("use_smsmt").equalsIgnoreCase("y"));
				ar.setUseUrlMt(rset.getString("use_urlmt").equalsIgnoreCase("y"));
				ar.setUseMmsMt(rset.getString("use_mmsmt").equalsIgnoreCase("y"));

				ar.setUseSmsMo(rset.getString("use_smsmo").equalsIgnoreCase("y"));
				ar.setUseMmsMo(rset.getString("use_mmsmo").equalsIgnoreCase("y"));

				ar.setMaxMtsLine(rset.getInt("max_sendline"));
				ar.setMaxMtrLine(rset.getInt("max_reportline"));
				ar.setMaxSmoLine(rset.getInt("max_smsmoline"));
				ar.setMaxMmoLine(rset.getInt("max_mmsmoline"));
				
				ar.setPrioritySmsSlow(StringUtil.nvl(rset.getString("pri_sms_slow")));
				ar.setPrioritySmsFast(StringUtil.nvl(rset.getString("pri_sms_fast")));
				ar.setPrioritySmsReal(StringUtil.nvl(rset.getString("pri_sms_real")));
				
				ar.setPriorityUrlSlow(StringUtil.nvl(rset.getString("pri_url_slow")));
				ar.setPriorityUrlFast(StringUtil.nvl(rset.getString("pri_url_fast")));
				ar.setPriorityUrlReal(StringUtil.nvl(rset.getString("pri_url_real")));
				
				ar.setPriorityLmsSlow(StringUtil.nvl(rset.getString("pri_lms_slow")));
				ar.setPriorityLmsFast(StringUtil.nvl(rset.getString("pri_lms_fast")));
				ar.setPriorityLmsReal(StringUtil.nvl(rset.getString("pri_lms_real")));
				
				ar.setPriorityMmsSlow(StringUtil.nvl(rset.getString("pri_mms_slow")));
				ar.setPriorityMmsFast(StringUtil.nvl(rset.getString("pri_mms_fast")));
				ar.setPriorityMmsReal(StringUtil.nvl(rset.getString("pri_mms_real")));
				
			} else {
				ar = new EMMA1AuthResult();
				ar.setAuthStrResCode("200"); 
			}
		} catch (SQLException e) {
			throw new SysException(e);
		} finally {
			try {
				rset.close();
			} catch (Exception _ex) {
			}
			;
			try {
				cstmt.close();
			} catch (Exception _ex) {
			}
			;
		}
		return ar;
	}
}
