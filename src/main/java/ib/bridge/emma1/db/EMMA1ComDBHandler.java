package ib.bridge.emma1.db;

import ib.bridge.db.DBHandler;
import ib.bridge.emma1.authentication.EMMA1AuthResult;
import ib.bridge.emma1.db.mysql.MySQLEMMA1ComDBHandler;
import ib.bridge.emma1.db.oracle.OracleEMMA1ComDBHandler;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;

/**
 *  각 DB마다의 프로시저를 호출하기 위한 기본 모듈 추상 클래스입니다. 
 * 
 */
public abstract class EMMA1ComDBHandler extends DBHandler {
	// ............. EMMA1COM package Configuration *
	protected String cfPkgEmma3 = null;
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
		
		readDBMSCF();
	}
	
	private void readDBMSCF() throws IBException {
		cfPkgEmma3   = dbConf.get("bridge.pkgname.emma1", "bridge_pkg_emma1");
		cfSpClientAuthSelect   = dbConf.get("spname.sp_eb_e1com_clientauth_select", "sp_eb_e1com_clientauth_select");
		cfSpMoInfoSelect   = dbConf.get("spname.sp_eb_e1com_moinfo_select", "sp_eb_e1com_moinfo_select");
	}

	@Override
	public void close() {
		super.close();
	}
	
	abstract public EMMA1AuthResult getAuthResult(String clientId, String hashMethod) throws IBException ;
}
