/*
 * Declares the calls that run SQL text and read back what it produced. execute reports whether a
 * result set came first, and getResultSet and getUpdateCount then give that result. The driver
 * tests expect -1 from getUpdateCount once a query, or getMoreResults, leaves no count. Statements
 * queued with addBatch run together in executeBatch, which returns one count per statement.
 */
package j102.sql;

/**
Runs SQL and gives its results.
*
*/

public interface Statement{
	ResultSet executeQuery(String sql) throws SQLException;

	int executeUpdate(String sql) throws SQLException;

	boolean execute(String sql) throws SQLException;

	ResultSet getResultSet() throws SQLException;

	int getUpdateCount() throws SQLException;

	boolean getMoreResults() throws SQLException;

	SQLWarning getWarnings() throws SQLException;

	void clearWarnings() throws SQLException;

	void setMaxRows(int max) throws SQLException;

	int getMaxRows() throws SQLException;

	void setQueryTimeout(int seconds) throws SQLException;

	int getQueryTimeout() throws SQLException;

	void setEscapeProcessing(boolean on) throws SQLException;

	void setCursorName(String name) throws SQLException;

	void cancel() throws SQLException;

	void setFetchDirection(int direction) throws SQLException;

	int getFetchDirection() throws SQLException;

	void setFetchSize(int rows) throws SQLException;

	int getFetchSize() throws SQLException;

	int getResultSetType() throws SQLException;

	int getResultSetConcurrency() throws SQLException;

	Connection getConnection() throws SQLException;

	void addBatch(String sql) throws SQLException;

	void clearBatch() throws SQLException;

	int[] executeBatch() throws SQLException;

	void close() throws SQLException;
	}
