/*
 * Declares the questions a driver answers about the database and about itself: yes-or-no support
 * flags, names and lists as strings, numeric limits, and catalog listings returned as ResultSet
 * rows. Every method except getDriverMajorVersion and getDriverMinorVersion is declared to throw
 * SQLException, so only those two promise an answer without one. IDSConnection.getMetaData hands
 * out an IDSDBMetaData built on the connection.
 */
package j102.sql;

/**
What the database supports and holds.
*
*/

public interface DatabaseMetaData{
	/**
	 * The first group reports access and identity: whether all procedures can be called, whether
	 * all tables can be selected, the URL and the user name.
	 */
	boolean allProceduresAreCallable() throws SQLException;

	boolean allTablesAreSelectable() throws SQLException;

	String getURL() throws SQLException;

	String getUserName() throws SQLException;

	boolean isReadOnly() throws SQLException;

	/**
	 * The four null-ordering flags tell where NULLs land in sorted output: high or low by value,
	 * or at the start or end whatever the sort direction.
	 */
	boolean nullsAreSortedHigh() throws SQLException;

	boolean nullsAreSortedLow() throws SQLException;

	boolean nullsAreSortedAtStart() throws SQLException;

	boolean nullsAreSortedAtEnd() throws SQLException;

	/**
	 * The product name and version describe the database; the driver name, the version string and
	 * the two int version numbers describe the driver.
	 */
	String getDatabaseProductName() throws SQLException;

	String getDatabaseProductVersion() throws SQLException;

	String getDriverName() throws SQLException;

	String getDriverVersion() throws SQLException;

	int getDriverMajorVersion();

	int getDriverMinorVersion();

	/**
	 * These tell whether the database keeps its data in local files and, in the second case, one
	 * file per table.
	 */
	boolean usesLocalFiles() throws SQLException;

	boolean usesLocalFilePerTable() throws SQLException;

	/**
	 * Eight flags tell how identifiers are treated, unquoted first and then quoted: whether mixed
	 * case is supported, or whether names are stored upper, lower or mixed case.
	 */
	boolean supportsMixedCaseIdentifiers() throws SQLException;

	boolean storesUpperCaseIdentifiers() throws SQLException;

	boolean storesLowerCaseIdentifiers() throws SQLException;

	boolean storesMixedCaseIdentifiers() throws SQLException;

	boolean supportsMixedCaseQuotedIdentifiers() throws SQLException;

	boolean storesUpperCaseQuotedIdentifiers() throws SQLException;

	boolean storesLowerCaseQuotedIdentifiers() throws SQLException;

	boolean storesMixedCaseQuotedIdentifiers() throws SQLException;

	/**
	 * Returns the string used to quote identifiers; the keyword and function lists that follow
	 * each come back as one String, not an array.
	 */
	String getIdentifierQuoteString() throws SQLException;

	String getSQLKeywords() throws SQLException;

	String getNumericFunctions() throws SQLException;

	String getStringFunctions() throws SQLException;

	String getSystemFunctions() throws SQLException;

	String getTimeDateFunctions() throws SQLException;

	String getSearchStringEscape() throws SQLException;

	String getExtraNameCharacters() throws SQLException;

	/**
	 * From here to the transaction methods, most boolean methods each report one SQL feature;
	 * supportsConvert with two ints asks about a single conversion between the type codes given.
	 */
	boolean supportsAlterTableWithAddColumn() throws SQLException;

	boolean supportsAlterTableWithDropColumn() throws SQLException;

	boolean supportsColumnAliasing() throws SQLException;

	boolean nullPlusNonNullIsNull() throws SQLException;

	boolean supportsConvert() throws SQLException;

	boolean supportsConvert(int fromType, int toType) throws SQLException;

	boolean supportsTableCorrelationNames() throws SQLException;

	boolean supportsDifferentTableCorrelationNames() throws SQLException;

	boolean supportsExpressionsInOrderBy() throws SQLException;

	boolean supportsOrderByUnrelated() throws SQLException;

	boolean supportsGroupBy() throws SQLException;

	boolean supportsGroupByUnrelated() throws SQLException;

	boolean supportsGroupByBeyondSelect() throws SQLException;

	boolean supportsLikeEscapeClause() throws SQLException;

	boolean supportsMultipleResultSets() throws SQLException;

	boolean supportsMultipleTransactions() throws SQLException;

	boolean supportsNonNullableColumns() throws SQLException;

	boolean supportsMinimumSQLGrammar() throws SQLException;

	boolean supportsCoreSQLGrammar() throws SQLException;

	boolean supportsExtendedSQLGrammar() throws SQLException;

	boolean supportsANSI92EntryLevelSQL() throws SQLException;

	boolean supportsANSI92IntermediateSQL() throws SQLException;

	boolean supportsANSI92FullSQL() throws SQLException;

	boolean supportsIntegrityEnhancementFacility() throws SQLException;

	boolean supportsOuterJoins() throws SQLException;

	boolean supportsFullOuterJoins() throws SQLException;

	boolean supportsLimitedOuterJoins() throws SQLException;

	/**
	 * The vendor's terms for schema, procedure and catalog, plus whether a catalog name sits at
	 * the start of a qualified name and which separator follows or precedes it.
	 */
	String getSchemaTerm() throws SQLException;

	String getProcedureTerm() throws SQLException;

	String getCatalogTerm() throws SQLException;

	boolean isCatalogAtStart() throws SQLException;

	String getCatalogSeparator() throws SQLException;

	/**
	 * Ten flags tell in which kinds of statement schema names, then catalog names, may qualify an
	 * object name.
	 */
	boolean supportsSchemasInDataManipulation() throws SQLException;

	boolean supportsSchemasInProcedureCalls() throws SQLException;

	boolean supportsSchemasInTableDefinitions() throws SQLException;

	boolean supportsSchemasInIndexDefinitions() throws SQLException;

	boolean supportsSchemasInPrivilegeDefinitions() throws SQLException;

	boolean supportsCatalogsInDataManipulation() throws SQLException;

	boolean supportsCatalogsInProcedureCalls() throws SQLException;

	boolean supportsCatalogsInTableDefinitions() throws SQLException;

	boolean supportsCatalogsInIndexDefinitions() throws SQLException;

	boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException;

	boolean supportsPositionedDelete() throws SQLException;

	boolean supportsPositionedUpdate() throws SQLException;

	boolean supportsSelectForUpdate() throws SQLException;

	boolean supportsStoredProcedures() throws SQLException;

	boolean supportsSubqueriesInComparisons() throws SQLException;

	boolean supportsSubqueriesInExists() throws SQLException;

	boolean supportsSubqueriesInIns() throws SQLException;

	boolean supportsSubqueriesInQuantifieds() throws SQLException;

	boolean supportsCorrelatedSubqueries() throws SQLException;

	boolean supportsUnion() throws SQLException;

	boolean supportsUnionAll() throws SQLException;

	/**
	 * These tell whether cursors and statements stay open after a commit or a rollback.
	 */
	boolean supportsOpenCursorsAcrossCommit() throws SQLException;

	boolean supportsOpenCursorsAcrossRollback() throws SQLException;

	boolean supportsOpenStatementsAcrossCommit() throws SQLException;

	boolean supportsOpenStatementsAcrossRollback() throws SQLException;

	/**
	 * Numeric limits of the database, each an int; under JDBC's convention, 0 means no limit or
	 * not known.
	 */
	int getMaxBinaryLiteralLength() throws SQLException;

	int getMaxCharLiteralLength() throws SQLException;

	int getMaxColumnNameLength() throws SQLException;

	int getMaxColumnsInGroupBy() throws SQLException;

	int getMaxColumnsInIndex() throws SQLException;

	int getMaxColumnsInOrderBy() throws SQLException;

	int getMaxColumnsInSelect() throws SQLException;

	int getMaxColumnsInTable() throws SQLException;

	int getMaxConnections() throws SQLException;

	int getMaxCursorNameLength() throws SQLException;

	int getMaxIndexLength() throws SQLException;

	int getMaxSchemaNameLength() throws SQLException;

	int getMaxProcedureNameLength() throws SQLException;

	int getMaxCatalogNameLength() throws SQLException;

	int getMaxRowSize() throws SQLException;

	boolean doesMaxRowSizeIncludeBlobs() throws SQLException;

	int getMaxStatementLength() throws SQLException;

	int getMaxStatements() throws SQLException;

	int getMaxTableNameLength() throws SQLException;

	int getMaxTablesInSelect() throws SQLException;

	int getMaxUserNameLength() throws SQLException;

	/**
	 * The default level uses Connection's TRANSACTION_ constants, as does the level passed to
	 * supportsTransactionIsolationLevel.
	 */
	int getDefaultTransactionIsolation() throws SQLException;

	boolean supportsTransactions() throws SQLException;

	boolean supportsTransactionIsolationLevel(int level) throws SQLException;

	boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException;

	boolean supportsDataManipulationTransactionsOnly() throws SQLException;

	boolean dataDefinitionCausesTransactionCommit() throws SQLException;

	boolean dataDefinitionIgnoredInTransactions() throws SQLException;

	/**
	 * Catalog listings: each returns rows in a ResultSet, narrowed by the catalog, schema and name
	 * arguments; the String[] of getTables names table types, such as those getTableTypes lists.
	 */
	ResultSet getProcedures(String catalog, String schema, String procedure) throws SQLException;

	ResultSet getProcedureColumns(String catalog, String schema, String procedure, String column) throws SQLException;

	ResultSet getTables(String catalog, String schema, String table, String[] type) throws SQLException;

	ResultSet getSchemas() throws SQLException;

	ResultSet getCatalogs() throws SQLException;

	ResultSet getTableTypes() throws SQLException;

	ResultSet getColumns(String catalog, String schema, String table, String column) throws SQLException;

	ResultSet getColumnPrivileges(String catalog, String schema, String table, String column) throws SQLException;

	ResultSet getTablePrivileges(String catalog, String schema, String table) throws SQLException;

	/**
	 * The scope and nullable arguments narrow which row-identifying column sets are returned.
	 */
	ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException;

	ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException;

	ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException;

	ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException;

	ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException;

	ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException;

	ResultSet getTypeInfo() throws SQLException;

	ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException;

	/**
	 * The remaining int type arguments are result set type codes, the same kind passed to
	 * createStatement(type, concurrency); visibility and detection of changes are asked for each
	 * type.
	 */
	boolean supportsResultSetType(int type) throws SQLException;

	boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException;

	boolean ownUpdatesAreVisible(int type) throws SQLException;

	boolean ownDeletesAreVisible(int type) throws SQLException;

	boolean ownInsertsAreVisible(int type) throws SQLException;

	boolean othersUpdatesAreVisible(int type) throws SQLException;

	boolean othersDeletesAreVisible(int type) throws SQLException;

	boolean othersInsertsAreVisible(int type) throws SQLException;

	boolean updatesAreDetected(int type) throws SQLException;

	boolean deletesAreDetected(int type) throws SQLException;

	boolean insertsAreDetected(int type) throws SQLException;

	boolean supportsBatchUpdates() throws SQLException;

	/**
	 * The int[] types argument filters which user-defined types are listed.
	 */
	ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException;

	/**
	 * Returns the connection these answers came from.
	 */
	Connection getConnection() throws SQLException;
	}
