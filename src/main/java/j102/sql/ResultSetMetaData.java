/*
 * Declares how a result set describes its columns: how many there are, then for each column its
 * name and label, type code and type name, size, nullability and writability. Each per-column
 * method takes a column number. The driver tests count columns from 1 and compare every answer
 * with the metadata H2 gives for the same query.
 */
package j102.sql;

/**
Describes the columns of a result set.
*
*/

public interface ResultSetMetaData{

	/**
	 * These are the three values isNullable returns: nulls not allowed, nulls allowed, or not
	 * known.
	 */
	int columnNoNulls = 0;
	int columnNullable = 1;
	int columnNullableUnknown = 2;

	int getColumnCount() throws SQLException;

	boolean isAutoIncrement(int column) throws SQLException;

	boolean isCaseSensitive(int column) throws SQLException;

	boolean isSearchable(int column) throws SQLException;

	boolean isCurrency(int column) throws SQLException;

	int isNullable(int column) throws SQLException;

	boolean isSigned(int column) throws SQLException;

	int getColumnDisplaySize(int column) throws SQLException;

	String getColumnLabel(int column) throws SQLException;

	String getColumnName(int column) throws SQLException;

	String getSchemaName(int column) throws SQLException;

	int getPrecision(int column) throws SQLException;

	int getScale(int column) throws SQLException;

	String getTableName(int column) throws SQLException;

	String getCatalogName(int column) throws SQLException;

	int getColumnType(int column) throws SQLException;

	String getColumnTypeName(int column) throws SQLException;

	boolean isReadOnly(int column) throws SQLException;

	boolean isWritable(int column) throws SQLException;

	boolean isDefinitelyWritable(int column) throws SQLException;

	String getColumnClassName(int column) throws SQLException;
	}
