/*
 * Static helpers that read one column of the current result-set row as a Java object, and that
 * pull column names or SQL types out of the metadata. The conversion by SQL type matches the one
 * QueryResult applies per row. Integers, longs, booleans and doubles are boxed, text and unknown
 * types become strings, date and time types are wrapped, and SQL NULL becomes null.
 */
package com.brirodor.server.database;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedDateTime;
import com.elsatra.FormatedTime;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class ResultSetUtils {

	public static Object getObject(RobustConnection.RobustResultSet rs, String column)
				throws SQLException, InterruptedException {

		// Resolves the label to its 1-based index, then looks up that column's type, so the caller
		// needs neither.
		int col = rs.findColumn(column);
		int type = rs.getMetaData().getColumnType(col);

		return getObject(rs, col, type);
	}

	/**
	 * col is 1-based as in JDBC, and type is a java.sql.Types constant, normally taken from the
	 * metadata of the same column; a mismatching type selects a different getter.
	 */
	public static Object getObject(RobustConnection.RobustResultSet rs, int col, int type)
				throws SQLException, InterruptedException {

		switch (type) {
			case Types.NULL:
				return null;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				int iVal = rs.getInt(col);
				return rs.wasNull() ? null : Integer.valueOf(iVal);
			case Types.BIGINT:
				long lVal = rs.getLong(col);
				return rs.wasNull() ? null : Long.valueOf(lVal);
			case Types.BIT:
				boolean bVal = rs.getBoolean(col);
				return rs.wasNull() ? null : Boolean.valueOf(bVal);
			case Types.FLOAT:
			case Types.DOUBLE:
				double dVal = rs.getDouble(col);
				return rs.wasNull() ? null : new Double(dVal);
			case Types.VARCHAR:
			case Types.CHAR:
			case Types.LONGVARCHAR:
				String sVal = rs.getString(col);
				return rs.wasNull() ? null : sVal;
			case Types.DATE:
				Timestamp dateStamp = rs.getTimestamp(col);
				if (rs.wasNull()) {
					return null;
				} else {
					return new FormatedDate(dateStamp);
				}
			case Types.TIME:
				Timestamp timeStamp = rs.getTimestamp(col);
				if (rs.wasNull()) {
					return null;
				} else {
					return new FormatedTime(timeStamp.getTime());
				}
			case Types.TIMESTAMP:
				// Reuses the dateStamp variable declared in the DATE case, since all cases of a
				// switch share one scope.
				dateStamp = rs.getTimestamp(col);
				if (rs.wasNull()) {
					return null;
				} else {
					return new FormatedDateTime(dateStamp);
				}
			default:
				String s = rs.getString(col);
				return rs.wasNull() ? null : s;
		}
	}

	public static String[] getColumnNames(RobustConnection.RobustResultSet rs)
				throws SQLException, InterruptedException {

		RobustConnection.RobustResultSet.RobustResultSetMetaData meta = rs.getMetaData();
		int cols = meta.getColumnCount();
		assert cols > 0;

		// Entry c holds the name of JDBC column c+1; getColumnTypes uses the same layout.
		String[] names = new String[cols];
		for (int c=0; c<cols; ++c) {
			names[c] = meta.getColumnName(c+1);
		}

		return names;
	}

	public static int[] getColumnTypes(RobustConnection.RobustResultSet rs)
				throws SQLException, InterruptedException {

		RobustConnection.RobustResultSet.RobustResultSetMetaData meta = rs.getMetaData();
		int cols = meta.getColumnCount();
		assert cols > 0;

		int[] types = new int[cols];
		for (int c=0; c<cols; ++c) {
			types[c] = meta.getColumnType(c+1);
		}

		return types;
	}
}
