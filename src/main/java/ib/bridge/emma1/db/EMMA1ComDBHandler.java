/*
 * Defines the shared base for DB-specific EMMA1 client lookups. The static factory reads db.cf,
 * picks the Oracle or MySQL subclass by bridge.db.type and runs its init, which loads procedure
 * names from the same configuration. Subclasses implement getAuthResult by calling the configured
 * client-auth procedure, then hand the returned result set to toAuthResult, so every DB yields the
 * same field mapping.
 */
package ib.bridge.emma1.db;

import ib.bridge.db.DBHandler;
import ib.bridge.emma1.authentication.EMMA1AuthResult;
import ib.bridge.emma1.db.mysql.MySQLEMMA1ComDBHandler;
import ib.bridge.emma1.db.oracle.OracleEMMA1ComDBHandler;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *  각 DB마다의 프로시저를 호출하기 위한 기본 모듈 추상 클래스입니다. 
 * 
 */
public abstract class EMMA1ComDBHandler extends DBHandler {
	// ............. EMMA1COM package Configuration *
	protected String cfPkgEmma1 = null;
	/**
	 * Client-auth procedure name from config; subclasses append it to cfDbSpPrefix to build the
	 * call.
	 */
	protected String cfSpClientAuthSelect = null;
	protected String cfSpMoInfoSelect = null;
	
	/**
	 * bridge에 설정된 정보를 참고하여 DBHandler를 생성합니다. 
	 * 
	 * @return 
	 * @throws IBException
	 */
	public static EMMA1ComDBHandler getDBHander() throws IBException {
		int dbType = 0;
		EMMA1ComDBHandler dbHandler = null;

		// set dbConf.instance
		dbConf = IBConfiguration.getInstance("db.cf");

		// A missing key gives 1 (Oracle). The value 3 and any unlisted value select MySQL, while 2
		// creates no handler, so null is returned.
		dbType = dbConf.getInt("bridge.db.type", 1);
		switch (dbType) {
		case 1:
			dbHandler = new OracleEMMA1ComDBHandler();
			dbHandler.init();
			break;
		case 2:
			break;
		case 3:
			dbHandler = new MySQLEMMA1ComDBHandler();
			dbHandler.init();
			break;
		default:
			dbHandler = new MySQLEMMA1ComDBHandler();
			dbHandler.init();
			break;
		}
		return dbHandler;
	}

	@Override
	public void init() throws IBException {
		super.init();
		
		// Runs after super.init so the base setup is done before the procedure names are read.
		readDBMSCF();
	}
	
	private void readDBMSCF() throws IBException {
		// Each key falls back to a default identical to the key's own procedure or package name.
		cfPkgEmma1   = dbConf.get("bridge.pkgname.emma1", "bridge_pkg_emma1");
		cfSpClientAuthSelect   = dbConf.get("spname.sp_eb_e1com_clientauth_select", "sp_eb_e1com_clientauth_select");
		cfSpMoInfoSelect   = dbConf.get("spname.sp_eb_e1com_moinfo_select", "sp_eb_e1com_moinfo_select");
	}

	@Override
	public void close() {
		super.close();
	}
	
	/**
	 * Looks up the client by id; the MySQL and Oracle versions throw DBException when not
	 * connected and wrap SQL errors in SysException.
	 */
	abstract public EMMA1AuthResult getAuthResult(String clientId, String hashMethod) throws IBException ;

	/**
	 * The auth result of the client row the procedure returned, the same for every DB; no row
	 * gives code 200.
	 */
	protected EMMA1AuthResult toAuthResult(ResultSet rset) throws SQLException {
		EMMA1AuthResult ar = null;
		
		// Only the first row is read; any further rows are ignored.
		if (rset != null && rset.next()) {
			ar = new EMMA1AuthResult();

			// bridge에 설정된 값은 성공, 실패 상관없이 리턴
			ar.setAuthStrResCode("100"); 

			ar.setGroupCode(rset.getString("group_code"));
			ar.setClientCode(rset.getString("client_code"));
			ar.setClientId(rset.getString("client_id"));
			ar.setClientPwd(rset.getString("client_pwd"));
			
			// Flags compare case-insensitively to "y", so "Y" or "y" enables and any other text
			// disables; billing needs both the client and group flags on.
			ar.setUseBilling(rset.getString("credit_check_yn").equalsIgnoreCase("y") && rset.getString("group_credit_check_yn").equalsIgnoreCase("y"));
			ar.setUseSpamCheck(rset.getString("spam_check_yn").equalsIgnoreCase("y"));

			ar.setUseTranInfo(rset.getString("use_tran_info").equalsIgnoreCase("y"));
			ar.setUseSmsMt(rset.getString("use_smsmt").equalsIgnoreCase("y"));
			ar.setUseUrlMt(rset.getString("use_urlmt").equalsIgnoreCase("y"));
			ar.setUseMmsMt(rset.getString("use_mmsmt").equalsIgnoreCase("y"));

			ar.setUseSmsMo(rset.getString("use_smsmo").equalsIgnoreCase("y"));
			ar.setUseMmsMo(rset.getString("use_mmsmo").equalsIgnoreCase("y"));

			// Per JDBC, getInt returns 0 for a SQL NULL column.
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
			// With no row or a null result set, only the "200" code is set and every other field
			// keeps its default.
			ar = new EMMA1AuthResult();
			ar.setAuthStrResCode("200"); 
		}
		return ar;
	}
}
