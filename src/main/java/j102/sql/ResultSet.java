/*
 * Declares the cursor, value and row change calls that IDSResultSet implements, with the codes for
 * fetch direction, result set type and concurrency. Columns are addressed by number or by name,
 * and each name form resolves the number before doing the same work. Reads and changes apply to
 * the row under the cursor, or to the insert row between moveToInsertRow and moveToCurrentRow.
 */
package j102.sql;

import java.io.InputStream;
import java.math.BigDecimal;

/**
The rows a query gives.
*
*/

public interface ResultSet{

	/**
	 * Fetch direction hints kept by setFetchDirection; FETCH_FORWARD is a statement's starting
	 * value.
	 */
	int FETCH_FORWARD = 1000;
	int FETCH_REVERSE = 1001;
	int FETCH_UNKNOWN = 1002;
	/**
	 * TYPE_FORWARD_ONLY is used when a statement is made with type 0; IDSResultSet counts every
	 * other type as scrollable and only then repositions on the server.
	 */
	int TYPE_FORWARD_ONLY = 1003;
	int TYPE_SCROLL_INSENSITIVE = 1004;
	int TYPE_SCROLL_SENSITIVE = 1005;
	/**
	 * CONCUR_READ_ONLY is used when the concurrency is 0; CONCUR_UPDATABLE makes IDSResultSet
	 * anchor its cache before sending a change, even when forward only.
	 */
	int CONCUR_READ_ONLY = 1007;
	int CONCUR_UPDATABLE = 1008;

	boolean next() throws SQLException;

	boolean previous() throws SQLException;

	boolean relative(int rows) throws SQLException;

	/**
	 * In IDSResultSet a positive row counts from the first, a negative one from the end with -1
	 * the last row, and 0 stands before the first.
	 */
	boolean absolute(int row) throws SQLException;

	boolean first() throws SQLException;

	boolean last() throws SQLException;

	void beforeFirst() throws SQLException;

	void afterLast() throws SQLException;

	/**
	 * 0 while the cursor is on no row.
	 */
	int getRow() throws SQLException;

	boolean isBeforeFirst() throws SQLException;

	boolean isAfterLast() throws SQLException;

	boolean isFirst() throws SQLException;

	boolean isLast() throws SQLException;

	void setFetchDirection(int direction) throws SQLException;

	int getFetchDirection() throws SQLException;

	void setFetchSize(int rows) throws SQLException;

	int getFetchSize() throws SQLException;

	int getType() throws SQLException;

	int getConcurrency() throws SQLException;

	Statement getStatement() throws SQLException;

	void close() throws SQLException;

	ResultSetMetaData getMetaData() throws SQLException;

	int findColumn(String name) throws SQLException;

	/**
	 * Refers to the last column read, whichever getter read it.
	 */
	boolean wasNull() throws SQLException;

	String getString(int i) throws SQLException;

	BigDecimal getBigDecimal(int i) throws SQLException;

	BigDecimal getBigDecimal(int i, int scale) throws SQLException;

	boolean getBoolean(int i) throws SQLException;

	long getLong(int i) throws SQLException;

	int getInt(int i) throws SQLException;

	short getShort(int i) throws SQLException;

	byte getByte(int i) throws SQLException;

	double getDouble(int i) throws SQLException;

	float getFloat(int i) throws SQLException;

	byte[] getBytes(int i) throws SQLException;

	Date getDate(int i) throws SQLException;

	Time getTime(int i) throws SQLException;

	Timestamp getTimestamp(int i) throws SQLException;

	InputStream getAsciiStream(int i) throws SQLException;

	InputStream getBinaryStream(int i) throws SQLException;

	Blob getBlob(int i) throws SQLException;

	Clob getClob(int i) throws SQLException;

	Object getObject(int i) throws SQLException;

	/**
	 * updateRow, deleteRow and insertRow send the values bound by the update calls; until then
	 * those values show only in this result set's row.
	 */
	void updateRow() throws SQLException;

	void deleteRow() throws SQLException;

	void insertRow() throws SQLException;

	void cancelRowUpdates() throws SQLException;

	void moveToInsertRow() throws SQLException;

	void moveToCurrentRow() throws SQLException;

	boolean rowUpdated() throws SQLException;

	boolean rowDeleted() throws SQLException;

	boolean rowInserted() throws SQLException;

	/**
	 * Update calls change the row locally and bind the value for the next updateRow or insertRow;
	 * cancelRowUpdates or a move drops them.
	 */
	void updateNull(int i) throws SQLException;

	void updateBoolean(int i, boolean v) throws SQLException;

	void updateByte(int i, byte v) throws SQLException;

	void updateShort(int i, short v) throws SQLException;

	void updateInt(int i, int v) throws SQLException;

	void updateLong(int i, long v) throws SQLException;

	void updateFloat(int i, float v) throws SQLException;

	void updateDouble(int i, double v) throws SQLException;

	void updateBigDecimal(int i, BigDecimal v) throws SQLException;

	void updateString(int i, String v) throws SQLException;

	void updateBytes(int i, byte[] v) throws SQLException;

	void updateDate(int i, Date v) throws SQLException;

	void updateTime(int i, Time v) throws SQLException;

	void updateTimestamp(int i, Timestamp v) throws SQLException;

	void updateAsciiStream(int i, InputStream v, int len) throws SQLException;

	void updateBinaryStream(int i, InputStream v, int len) throws SQLException;

	void updateObject(int i, Object v) throws SQLException;

	void updateObject(int i, Object v, int scale) throws SQLException;

	void updateNull(String name) throws SQLException;

	void updateBoolean(String name, boolean v) throws SQLException;

	void updateByte(String name, byte v) throws SQLException;

	void updateShort(String name, short v) throws SQLException;

	void updateInt(String name, int v) throws SQLException;

	void updateLong(String name, long v) throws SQLException;

	void updateFloat(String name, float v) throws SQLException;

	void updateDouble(String name, double v) throws SQLException;

	void updateBigDecimal(String name, BigDecimal v) throws SQLException;

	void updateString(String name, String v) throws SQLException;

	void updateBytes(String name, byte[] v) throws SQLException;

	void updateDate(String name, Date v) throws SQLException;

	void updateTime(String name, Time v) throws SQLException;

	void updateTimestamp(String name, Timestamp v) throws SQLException;

	void updateAsciiStream(String name, InputStream v, int len) throws SQLException;

	void updateBinaryStream(String name, InputStream v, int len) throws SQLException;

	void updateObject(String name, Object v) throws SQLException;

	void updateObject(String name, Object v, int scale) throws SQLException;

	String getString(String name) throws SQLException;

	boolean getBoolean(String name) throws SQLException;

	byte getByte(String name) throws SQLException;

	short getShort(String name) throws SQLException;

	int getInt(String name) throws SQLException;

	long getLong(String name) throws SQLException;

	float getFloat(String name) throws SQLException;

	double getDouble(String name) throws SQLException;

	BigDecimal getBigDecimal(String name) throws SQLException;

	byte[] getBytes(String name) throws SQLException;

	Date getDate(String name) throws SQLException;

	Time getTime(String name) throws SQLException;

	Timestamp getTimestamp(String name) throws SQLException;

	InputStream getAsciiStream(String name) throws SQLException;

	InputStream getBinaryStream(String name) throws SQLException;

	Blob getBlob(String name) throws SQLException;

	Clob getClob(String name) throws SQLException;

	Object getObject(String name) throws SQLException;
	}
