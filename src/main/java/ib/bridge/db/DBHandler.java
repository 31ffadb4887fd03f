/*
 * Holds one JDBC connection for subclasses, opened through DriverManager with settings from a
 * shared static configuration. init must run before connect, because connect uses the URL, user
 * and password that init copies out.
 */
package ib.bridge.db;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A JDBC connection to the bridge database, set up from db.cf.
 */
public abstract class DBHandler {
	protected static IBConfiguration dbConf = null;
	protected Connection conn = null;
	protected String cfDbSpPrefix = null;

	private String cfDbUrl = null;
	private String cfDbUser = null;
	private String cfDbPassword = null;

	public void init() throws IBException {
		cfDbUrl = dbConf.get("bridge.db.url", null);
		cfDbUser = dbConf.get("bridge.db.user", null);
		cfDbPassword = dbConf.get("bridge.db.password", "");
		cfDbSpPrefix = dbConf.get("bridge.db.sp.prefix", "");
	}

	/**
	 * Returns early while a live connection exists, so repeated calls reuse that connection. An
	 * SQLException is rethrown as a DBException that keeps only the message.
	 */
	public void connect() throws IBException {
		if (isConnected()) {
			return;
		}
		try {
			conn = DriverManager.getConnection(cfDbUrl, cfDbUser, cfDbPassword);
		} catch (SQLException e) {
			throw new DBException("DB connect failed: " + e.getMessage());
		}
	}

	public void close() {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			// the connection is dropped either way
		}
		// Cleared even if close failed, so isConnected reads false and the next connect opens a
		// fresh connection.
		conn = null;
	}

	public boolean isConnected() {
		try {
			return conn != null && !conn.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}
}
