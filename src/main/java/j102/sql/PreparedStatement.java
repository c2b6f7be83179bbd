/*
 * Declares the calls of a statement compiled once and run many times: parameters are bound by
 * index with the set methods, then execute, executeQuery or executeUpdate runs it, or addBatch
 * queues the current bindings.
 */
package j102.sql;

import java.io.InputStream;
import java.math.BigDecimal;

/**
A statement prepared once and run with parameters.
*
*/

public interface PreparedStatement extends Statement{
	ResultSet executeQuery() throws SQLException;

	int executeUpdate() throws SQLException;

	/**
	 * Takes the parameter's SQL type; IDSResultSet.updateNull passes the column's own type.
	 */
	void setNull(int index, int type) throws SQLException;

	void setBoolean(int index, boolean b) throws SQLException;

	void setByte(int index, byte b) throws SQLException;

	void setShort(int index, short s) throws SQLException;

	void setInt(int index, int i) throws SQLException;

	void setLong(int index, long l) throws SQLException;

	void setFloat(int index, float f) throws SQLException;

	void setDouble(int index, double d) throws SQLException;

	void setBigDecimal(int index, BigDecimal val) throws SQLException;

	void setString(int index, String val) throws SQLException;

	void setBytes(int index, byte[] val) throws SQLException;

	void setDate(int index, Date val) throws SQLException;

	void setTime(int index, Time val) throws SQLException;

	void setTimestamp(int index, Timestamp val) throws SQLException;

	void setAsciiStream(int index, InputStream val, int len) throws SQLException;

	void setUnicodeStream(int index, InputStream val, int len) throws SQLException;

	void setBinaryStream(int index, InputStream val, int len) throws SQLException;

	void clearParameters() throws SQLException;

	/**
	 * The three setObject forms differ in how much the caller fixes: target type with scale,
	 * target type alone, or neither. IDSResultSet uses the scaled form with the column's type and
	 * the plain form otherwise.
	 */
	void setObject(int index, Object val, int targetType, int scale) throws SQLException;

	void setObject(int index, Object val, int targetType) throws SQLException;

	void setObject(int index, Object obj) throws SQLException;

	boolean execute() throws SQLException;

	void addBatch() throws SQLException;

	void setRef(int index, Ref val) throws SQLException;

	void setBlob(int index, Blob val) throws SQLException;

	void setClob(int index, Clob val) throws SQLException;

	void setArray(int index, Array val) throws SQLException;

	ResultSetMetaData getMetaData() throws SQLException;

	void setNull(int paramIndex, int sqlType, String typeName) throws SQLException;
	}
