/*
 * Checks that DBTester.main prints ProjectInfo rows as tab-separated lines. Each test inserts two
 * known rows into a local MySQL database and captures standard output while main runs, and the
 * rows are removed after each test.
 */
package com.jl.foundation.db.helpers;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Test;

public class DBTesterTest {
	private static final String url = "jdbc:mysql://127.0.0.1/SpongeCityDSS?useSSL=false";
	private static final String dbDriver = "com.mysql.jdbc.Driver";

	/**
	 * Opens a fresh helper for each statement, binds the values to the 1-based placeholders in
	 * order, and closes the helper after the update.
	 */
	private void execute(String sql, Object... values) throws Exception {
		DBHelper db = DBHelper.getNewDBHelper(dbDriver, url, "root", "YOUR_DB_PASSWORD", sql);
		for(int i = 0; i < values.length; i++) {
			db.pst.setObject(i + 1, values[i]);
		}
		db.pst.executeUpdate();
		db.close();
	}

	@After
	public void removeRows() throws Exception {
		execute("delete from ProjectInfo where ProjectId in (?, ?)", "test-P1", "test-P2");
	}

	@Test
	public void mainPrintsEachRowTabSeparated() throws Exception {
		String insert = "insert into ProjectInfo values (?, ?, ?, ?, ?, ?, ?, ?)";
		// The insert names no columns, so the values follow the table's column order.
		execute(insert, "test-P1", "Rain park", "D1", "First design", "draft", "1", "li", Timestamp.valueOf("2024-05-01 08:30:15"));
		execute(insert, "test-P2", "River bank", "D2", "Second design", "done", "0", "wang", Timestamp.valueOf("2023-12-31 23:59:59"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			DBTester.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString();
		// The timestamp is expected with a T between date and time, not the space
		// Timestamp.valueOf takes. Each row ends with the platform line separator.
		assertTrue(printed, printed.contains("test-P1\tRain park\tD1\tFirst design\tdraft\t1\tli\t2024-05-01T08:30:15" + System.lineSeparator()));
		assertTrue(printed, printed.contains("test-P2\tRiver bank\tD2\tSecond design\tdone\t0\twang\t2023-12-31T23:59:59" + System.lineSeparator()));
	}
}
