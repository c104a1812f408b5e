// Stand-in for the host connection manager's database portability helper: tells the database
// vendor from the driver's metadata (Apache Derby counts as DB2, whose SQL it runs) and accepts
// "table already exists" errors.
package com.ibm.ejs.dbm;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class DBPortability {

	public static final int DB2 = 1;
	public static final int DB2_AS400 = 2;
	public static final int DB2_CONNECT = 3;
	public static final int ORACLE = 4;
	public static final int SYBASE = 5;

	public static int getDBCode(DatabaseMetaData meta) throws SQLException {
		String product = meta.getDatabaseProductName();
		if (product == null)
			return DB2;
		String p = product.toUpperCase();
		if (p.indexOf("ORACLE") >= 0)
			return ORACLE;
		if (p.indexOf("SYBASE") >= 0 || p.indexOf("ADAPTIVE SERVER") >= 0)
			return SYBASE;
		if (p.indexOf("AS/400") >= 0 || p.indexOf("AS400") >= 0)
			return DB2_AS400;
		return DB2;
	}

	/**
	 * Returns when the failed create only found the table (or index) already there; otherwise
	 * throws the exception on.
	 */
	public static void processCreateTableException(SQLException e, String table, int dbCode) throws SQLException {
		String state = e.getSQLState();
		if ("X0Y32".equals(state) || "42710".equals(state) || "42S01".equals(state))
			return;
		if (dbCode == ORACLE && e.getErrorCode() == 955)
			return;
		if (dbCode == SYBASE && e.getErrorCode() == 2714)
			return;
		throw e;
	}
}
