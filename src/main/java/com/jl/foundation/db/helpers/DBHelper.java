/*
 * Loads a JDBC driver by class name, connects and prepares one statement for callers to bind and
 * run through pst. Setup failures are only printed, so conn or pst may stay null.
 */
package com.jl.foundation.db.helpers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DBHelper {
	private Connection conn = null;
	public PreparedStatement pst = null;
	
	public static DBHelper getNewDBHelper(String driver, String url, String user, String password, String sql) {
		DBHelper db = new DBHelper();
		
		try {
			Class.forName(driver);
			db.conn = DriverManager.getConnection(url, user, password);
			db.pst = db.conn.prepareStatement(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return db;
	}
	
	/**
	 * The statement closes before its connection, and a null one is skipped.
	 */
	public void close() {
		try {
			if(pst!=null) {
				pst.close();
			}
			if(conn!=null) {
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
