/*
 * Runs one fixed query against a local MySQL ProjectInfo table and prints each row as one
 * tab-separated line. main passes the driver, URL, credentials and SQL to DBHelper, executes the
 * statement that helper exposes, reads every row by column position, and closes the helper in the
 * finally block.
 */
package com.jl.foundation.db.helpers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DBTester {
	private static final String url = "jdbc:mysql://127.0.0.1/SpongeCityDSS?useSSL=false";
    private static final String dbDriver = "com.mysql.jdbc.Driver";
    private static final String user = "root";
    private static final String password = "YOUR_DB_PASSWORD";
    
    /**
     * Static state filled in by main and read only there.
     */
    static String sql = null;		
	static DBHelper db1 = null;
	static ResultSet ret = null;
	
	public static void main(String[] args){
		sql = "select ProjectId, ProjectName, DesignId, DesignName, DesignStatus, IsDefault, Creator, CreationTime from ProjectInfo";
		
		db1 = DBHelper.getNewDBHelper(dbDriver, url, user, password, sql);
		try{
		    // Columns are read by position, so indexes 1 to 8 must follow the order of the select
		    // list.
		    ret = db1.pst.executeQuery();
		    while(ret.next()){
			    String pId = ret.getString(1);
		    	String pName = ret.getString(2);
		    	String dId = ret.getString(3) ;
		    	String dName = ret.getString(4);
		    	String dStatus = ret.getString(5);
		    	String isDefault = ret.getString(6);
		    	String creator = ret.getString(7);
		    	Timestamp cStamp = ret.getTimestamp(8);
		    	// A null CreationTime stays null and prints as "null" instead of failing on
		    	// toLocalDateTime.
		    	String cTime = cStamp==null ? null : cStamp.toLocalDateTime().toString();
		    	
		    	System.out.println(pId + "\t" + pName + "\t" + dId  + "\t" + dName + "\t" + dStatus + "\t" + isDefault + "\t" + creator + "\t" + cTime);
		    }
		    
		    ret.close();
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			db1.close();
		}
	}

}
