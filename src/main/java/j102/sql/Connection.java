/*
 * Declares the session contract that IDSConnection implements: creating plain and prepared
 * statements, transaction control, catalog, read-only and isolation settings, metadata and
 * warnings.
 */
package j102.sql;

/**
A session with a database: statements, transactions and
connection state.
*
*/

public interface Connection{

	/**
	 * Each isolation level is a single bit (1, 2, 4, 8), with 0 for no transactions, so the levels
	 * never overlap.
	 */
	int TRANSACTION_NONE = 0;
	int TRANSACTION_READ_UNCOMMITTED = 1;
	int TRANSACTION_READ_COMMITTED = 2;
	int TRANSACTION_REPEATABLE_READ = 4;
	int TRANSACTION_SERIALIZABLE = 8;

	Statement createStatement() throws SQLException;

	/**
	 * The two int arguments are the result set type, then the concurrency.
	 */
	Statement createStatement(int type, int concurrency) throws SQLException;

	PreparedStatement prepareStatement(String sql) throws SQLException;

	PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException;

	String nativeSQL(String sql) throws SQLException;

	void setAutoCommit(boolean on) throws SQLException;

	boolean getAutoCommit() throws SQLException;

	void commit() throws SQLException;

	void rollback() throws SQLException;

	void close() throws SQLException;

	boolean isClosed() throws SQLException;

	DatabaseMetaData getMetaData() throws SQLException;

	void setReadOnly(boolean on) throws SQLException;

	boolean isReadOnly() throws SQLException;

	void setCatalog(String catalog) throws SQLException;

	String getCatalog() throws SQLException;

	void setTransactionIsolation(int level) throws SQLException;

	int getTransactionIsolation() throws SQLException;

	SQLWarning getWarnings() throws SQLException;

	void clearWarnings() throws SQLException;
	}
