/*
 * Copies every row of a RobustResultSet into memory as Object arrays, so the result can be
 * iterated, indexed or turned into a 2D array after the result set has moved on. The constructor
 * reads the column count from the metadata, and the names and SQL types too if asked, then calls
 * add once per row. add turns each column into a boxed value, a string or a date/time wrapper
 * according to its SQL type. Rows keep fetch order.
 */
package com.brirodor.server.database;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedDateTime;
import com.elsatra.FormatedTime;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueryResult implements Iterable<Object[]> {

	/**
	 * Zero-length typed array passed to List.toArray only so the result is an Object[][]; the list
	 * allocates a real array of the right size.
	 */
	private static final Object[][] ROW_ARRAY = new Object[0][0];

	private final List<Object[]> mRows = new ArrayList<>();
	private final int mColumnCount;
	private final String[] mColumnNames;
	private final int[] mColumnTypes;

	public QueryResult(RobustConnection.RobustResultSet rs, boolean includeColumnNames)
				throws SQLException, InterruptedException {

		RobustConnection.RobustResultSet.RobustResultSetMetaData meta = rs.getMetaData();
		mColumnCount = meta.getColumnCount();
		assert mColumnCount > 0;

		// Types are fetched together with names, so without names add has no type information.
		if (includeColumnNames) {
			mColumnNames = new String[mColumnCount];
			mColumnTypes = new int[mColumnCount];
			for (int col=0; col<mColumnCount; ++col) {
				// JDBC columns are 1-based while these arrays are 0-based, hence col+1.
				mColumnNames[col] = meta.getColumnName(col+1);
				mColumnTypes[col] = meta.getColumnType(col+1);
			}
		} else {
			mColumnNames = null;
			mColumnTypes = null;
		}

		while (rs.next()) {
			add(rs);
		}
	}

	@Override
	public Iterator<Object[]> iterator() {
 		return mRows.iterator();
	}

	public int getColumnCount() {
 		return mColumnCount;
	}

	public String[] getColumnNames() {
		return mColumnNames;
	}

	public int getRowCount() {
 		return mRows.size();
	}

	/**
	 * An out-of-range row index throws IndexOutOfBoundsException from the list itself.
	 */
	public Object[] getRow(int row) {
 		return mRows.get(row);
	}

	public Object getValue(int row, int col) {
		if (col<0 || col>=mColumnCount) {
			throw new IndexOutOfBoundsException("the column index ["+col+"] is out of "
					+"range (0 <= col < "+mColumnCount+")");
		}
 		return getRow(row)[col];
	}

	public Object[][] toArray() {
		return mRows.toArray(ROW_ARRAY);
	}

	private void add(RobustConnection.RobustResultSet rs) throws SQLException, InterruptedException {
		Object[] row = new Object[mColumnCount];
		for (int col=0; col<mColumnCount; ++col) {
			// With no type array, every column takes the VARCHAR branch and is read with
			// getString, e.g. an INTEGER 5 is stored as the string "5".
			switch (mColumnTypes==null ? Types.VARCHAR : mColumnTypes[col]) {
				case Types.NULL:
					row[col] = null;
					break;
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.TINYINT:
					int iVal = rs.getInt(col+1);
					// wasNull is checked after the getter because primitive getters return 0 or
					// false for SQL NULL, which would look the same as a real zero.
					row[col] = rs.wasNull() ? null : Integer.valueOf(iVal);
					break;
				case Types.BIGINT:
					long lVal = rs.getLong(col+1);
					row[col] = rs.wasNull() ? null : Long.valueOf(lVal);
					break;
				case Types.BIT:
					boolean bVal = rs.getBoolean(col+1);
					row[col] = rs.wasNull() ? null : Boolean.valueOf(bVal);
					break;
				case Types.FLOAT:
				case Types.DOUBLE:
					double dVal = rs.getDouble(col+1);
					row[col] = rs.wasNull() ? null : Double.valueOf(dVal);
					break;
				case Types.VARCHAR:
				case Types.CHAR:
				case Types.LONGVARCHAR:
					String sVal = rs.getString(col+1);
					row[col] = rs.wasNull() ? null : sVal;
					break;
				case Types.DATE:
					Timestamp dateStamp = rs.getTimestamp(col+1);
					if (rs.wasNull()) {
						row[col] = null;
					} else {
						row[col] = new FormatedDate(dateStamp);
					}
					break;
				case Types.TIME:
					Timestamp timeStamp = rs.getTimestamp(col+1);
					if (rs.wasNull()) {
						row[col] = null;
					} else {
						row[col] = new FormatedTime(timeStamp.getTime());
					}
					break;
				case Types.TIMESTAMP:
					Timestamp dateTimeStamp = rs.getTimestamp(col+1);
					if (rs.wasNull()) {
						row[col] = null;
					} else {
						row[col] = new FormatedDateTime(dateTimeStamp);
					}
					break;
				default:
					String s = rs.getString(col+1);
					row[col] = rs.wasNull() ? null : s;
			}
		}
		mRows.add(row);
	}
}
