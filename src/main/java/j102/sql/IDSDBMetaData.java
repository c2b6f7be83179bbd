/*
 * Implements DatabaseMetaData over an IDS connection, answering most capability questions from
 * three arrays fetched once from the server and the rest with fresh server requests. The
 * constructor holds the connection lock while it sends three META requests and fills supp, limt
 * and misc; later accessors read these at fixed positions and never refresh them. Catalog lookups
 * go through metaQuery, which sends a META request with a list of string parameters on a new
 * statement and wraps the reply in a result set. Keyword and function lists go through
 * metaInfoStr, and type-pair conversion is asked of the server on each call.
 */
package j102.sql;

import java.io.IOException;

public class IDSDBMetaData implements DatabaseMetaData {

    /**
     * The connection every request goes through; its monitor is the lock held by the constructor,
     * metaInfoStr and supportsConvert(int, int).
     */
    protected IDSConnection conn;
    /**
     * Flag words from the server, tested one bit at a time by the boolean accessors; indexes 0 to
     * 2 are read, so the reply must hold at least three words.
     */
    protected int[] supp;
    /**
     * Limits and option masks from the server; accessors read indexes 0 to 24, so fewer than 25
     * entries makes some of them throw ArrayIndexOutOfBoundsException.
     */
    protected int[] limt;
    /**
     * Strings from the server at fixed positions 0 to 9, such as the catalog separator at 0 and
     * the user name at 9.
     */
    protected String[] misc;

    // meta data query constants

    private static final int cats = 0, schm = 1, tabt = 2, type = 3,
                             brid = 4, colp = 5, cols = 6, xref = 7,
                             xprt = 8, impt = 9, indx = 10, pkey = 11,
                             pcol = 12, proc = 13, tabp = 14, tabs = 15,
                             vcol = 16, numf = 17, keyw = 18, strf = 19,
                             sysf = 20, timf = 21,
                             _supp = 22, _limt = 23, _misc = 24, _conv = 25;


    /**
     * Only reads replies and fills the three caches, so every accessor that indexes supp, limt or
     * misc depends on this constructor having read all three replies.
     */
    protected IDSDBMetaData(IDSConnection conn) throws SQLException {

        this.conn = conn;
        try {
            //mutexed
            synchronized(conn) {

                // The requests META | _supp, _limt and _misc (118, 119 and 120) follow the same
                // numbering metaQuery and metaInfoStr build. Each reply is status
                // 200, a count, then that many items. Holding the connection lock keeps another
                // thread's request from interleaving with these reads.
                conn.request(IDSSocket.META | _supp);
                conn.verify(200);
                // The server's count sets the array length, so a count of 0 yields an empty array
                // and any later accessor indexing it throws.
                int n = conn.readInt();
                supp = new int[n];
                for (int n2 = 0; n2 < n; ++n2)
                    supp[n2] = conn.read(4);
                conn.request(IDSSocket.META | _limt);
                conn.verify(200);
                n = conn.readInt();
                limt = new int[n];
                for (int n2 = 0; n2 < n; ++n2)
                    limt[n2] = conn.read(4);
                conn.request(IDSSocket.META | _misc);
                conn.verify(200);
                n = conn.readInt();
                misc = new String[n];
                for (int n2 = 0; n2 < n; ++n2)
                    misc[n2] = conn.readString();
            }
        } catch (IOException iE) {conn.onException(iE);}
    }

    /**
     * Unlike the constructor and metaInfoStr, this locks the new statement's lock rather than the
     * connection.
     */
    protected ResultSet metaQuery(int type, String[] parms) throws SQLException {
        int n;
        IDSResultSet resultSet = null;
        // A new statement is made for each metadata query, so each returned result set reads its
        // rows through its own statement.
        IDSStatement statement = new IDSStatement(conn, 0, 0);
        // A null parameter array is sent as a count of 0, which is how getSchemas, getCatalogs,
        // getTableTypes and getTypeInfo call this.
        if (parms == null)
            n = 0;
        else
            n = parms.length;
        try {
            //mutexed
            synchronized(statement.lock) {

                // Type 0 to 21 fits in the low five bits, so the OR equals META + type; tabs (15)
                // becomes 0x6F. The parameters follow as a count, then each string in the order
                // the caller built them.
                statement.request(IDSSocket.META | type);
                statement.sendInt(n);
                for (int n2 = 0; n2 < n; ++n2)
                    statement.sendArray(parms[n2]);
                statement.verify(200);
                // The row count from the reply is stored on the statement before the result set is
                // built from that statement.
                statement.updateCount = statement.readInt();
                resultSet = new IDSResultSet(statement);
                resultSet.dbmq = true;
            }
        } catch (IOException iE) {statement.onException(iE);}
        // resultSet is assigned only after the reply is verified and read, so if onException
        // returns instead of throwing, the caller gets null.
        return resultSet;
    }


    /**
     * Used for the keyword and function lists, which are not kept in misc and so cost one server
     * round trip per call.
     */
    protected String metaInfoStr(int id) throws SQLException {
        String result = null;
        try {
            //mutexed
            synchronized(conn) {

                // Same META numbering as metaQuery; keyw (18) becomes 0x72. The string is fetched
                // on every call, not cached.
                conn.request(IDSSocket.META | id);
                conn.verify(200);
                result = conn.readString();
            }
        } catch (IOException iE) {conn.onException(iE);}
        return result;
    }

    /**
     * Strings sent in place of boolean arguments by getBestRowIdentifier and getIndexInfo: true
     * becomes "1" and false becomes "0".
     */
    protected static String ONE = "1";
    protected static String ZERO = "0";

    /**
     * Flag accessors like this one test one bit of a cached supp word and send nothing to the
     * server; with supp[0] = 3 this returns true and so does allTablesAreSelectable, which tests
     * bit 2.
     */
    public boolean allProceduresAreCallable() throws SQLException {
        if ((supp[0] & 1) == 0)
            return false;
        return true;
    }

    public boolean allTablesAreSelectable() throws SQLException {
        if ((supp[0] & 2) == 0)
            return false;
        return true;
    }

    /**
     * Returns the URL held by the connection, not a value from the server's metadata replies.
     */
    public String getURL() throws SQLException { return conn.url; }

    /**
     * misc[9] is the highest misc index read anywhere here, so the misc reply needs at least ten
     * strings.
     */
    public String getUserName() throws SQLException {return misc[9];}

    public boolean isReadOnly() throws SQLException {
        if ((supp[0] & 0x200) == 0)
            return false;
        return true;
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        if ((supp[0] & 0x2000) == 0)
            return false;
        return true;
    }


    public boolean nullsAreSortedLow() throws SQLException {
        if ((supp[0] & 0x4000) == 0)
            return false;
        return true;
    }


    public boolean nullsAreSortedAtStart() throws SQLException {
        if ((supp[0] & 0x1000) == 0)
            return false;
        return true;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        if ((supp[0] & 0x800) == 0)
            return false;
        return true;
    }

    public String getDatabaseProductName() throws SQLException {
        return misc[2];
    }

    public String getDatabaseProductVersion() throws SQLException {
        return misc[3];
    }

    /**
     * A fixed name; no server value is involved.
     */
    public String getDriverName() throws SQLException {return "IDS JDBC Driver";}

    public String getDriverVersion() throws SQLException {return IDSDriver.version;}


    /**
     * Both driver version numbers come from the driver singleton, not from the connection.
     */
    public int getDriverMajorVersion() {return IDSDriver.self.getMajorVersion();}

    public int getDriverMinorVersion() {return IDSDriver.self.getMinorVersion();}


    /**
     * supp[2] carries the third group of flags; the highest bit tested in it is 0x400, here.
     */
    public boolean usesLocalFiles() throws SQLException {
        if ((supp[2] & 0x400) == 0)
            return false;
        return true;
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        if ((supp[2] & 0x200) == 0)
            return false;
        return true;
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        if ((supp[0] & 0x40000) == 0)
            return false;
        return true;
    }


    public boolean storesUpperCaseIdentifiers() throws SQLException {
        if ((supp[0] & 0x20000) == 0)
            return false;
        return true;
    }


    public boolean storesLowerCaseIdentifiers() throws SQLException {
        if ((supp[0] & 0x8000) == 0)
            return false;
        return true;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        if ((supp[0] & 0x10000) == 0)
            return false;
        return true;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        if ((supp[0] & 0x400000) == 0)
            return false;
        return true;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        if ((supp[0] & 0x200000) == 0)
            return false;
        return true;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        if ((supp[0] & 0x80000) == 0)
            return false;
        return true;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        if ((supp[0] & 0x100000) == 0)
            return false;
        return true;
    }

    public String getIdentifierQuoteString() throws SQLException {
        return misc[5];
    }

    /**
     * Each call sends META | 18 and reads one string, so repeated calls repeat the round trip.
     */
    public String getSQLKeywords() throws SQLException {return metaInfoStr(keyw);}

    public String getNumericFunctions() throws SQLException {return metaInfoStr(numf);}

    public String getStringFunctions() throws SQLException {return metaInfoStr(strf);}

    public String getSystemFunctions() throws SQLException {return metaInfoStr(sysf);}

    public String getTimeDateFunctions() throws SQLException {return metaInfoStr(timf);}

    public String getSearchStringEscape() throws SQLException {
        return misc[8];
    }

    public String getExtraNameCharacters() throws SQLException {
        return misc[4];
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        if ((supp[0] & 0x800000) == 0)
            return false;
        return true;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        if ((supp[0] & 0x1000000) == 0)
            return false;
        return true;
    }

    public boolean supportsColumnAliasing() throws SQLException {
        if ((supp[1] & 2) == 0)
            return false;
        return true;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        if ((supp[0] & 0x400) == 0)
            return false;
        return true;
    }

    public boolean supportsConvert() throws SQLException {
        if ((supp[1] & 4) == 0)
            return false;
        return true;
    }

    /**
     * Locks the connection, sends the two type codes as ints and returns whatever verify(404)
     * reports for the reply; the cached supp bit read by supportsConvert() is not consulted.
     */
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        boolean result = false;
        try {
            //mutexed
            synchronized(conn) {

                // Each type pair is asked of the server, while
                // supportsConvert() without arguments reads the cached bit.
                conn.request(IDSSocket.META | _conv);
                conn.sendInt(fromType);
                conn.sendInt(toType);
                result = conn.verify(404);
            }
        } catch (IOException iE) {conn.onException(iE);}
        return result;
    }

    /**
     * From here on most SQL-feature flags are in supp[1], each tested as a separate single bit.
     */
    public boolean supportsTableCorrelationNames() throws SQLException {
        if ((supp[1] & 0x1000) == 0)
            return false;
        return true;
    }


    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        if ((supp[1] & 0x800) == 0)
            return false;
        return true;
    }


    public boolean supportsExpressionsInOrderBy() throws SQLException {
        if ((supp[1] & 0x2000) == 0)
            return false;
        return true;
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        if ((supp[1] & 0x10000000) == 0)
            return false;
        return true;
    }


    public boolean supportsGroupBy() throws SQLException {
        if ((supp[1] & 0x10000) == 0)
            return false;
        return true;
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        if ((supp[1] & 0x40000) == 0)
            return false;
        return true;
    }


    public boolean supportsGroupByBeyondSelect() throws SQLException {
        if ((supp[1] & 0x20000) == 0)
            return false;
        return true;
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        if ((supp[1] & 0x100000) == 0)
            return false;
        return true;
    }


    public boolean supportsMultipleResultSets() throws SQLException {
        if ((supp[1] & 0x200000) == 0)
            return false;
        return true;
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        if ((supp[1] & 0x400000) == 0)
            return false;
        return true;
    }


    public boolean supportsNonNullableColumns() throws SQLException {
        if ((supp[1] & 0x800000) == 0)
            return false;
        return true;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        if ((supp[1] & 0x20) == 0)
            return false;
        return true;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        if ((supp[1] & 8) == 0)
            return false;
        return true;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        if ((supp[1] & 0x10) == 0)
            return false;
        return true;
    }

    /**
     * These three ANSI92 answers are constants and ignore the server's flags.
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return true;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException { return false; }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        if ((supp[1] & 0x80000) == 0)
            return false;
        return true;
    }

    public boolean supportsOuterJoins() throws SQLException {
        if ((supp[1] & 0x20000000) == 0)
            return false;
        return true;
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        if ((supp[1] & 0x4000) == 0)
            return false;
        return true;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        if ((supp[1] & 0x8000) == 0)
            return false;
        return true;
    }

    public String getSchemaTerm() throws SQLException {
        return misc[7];
    }


    public String getProcedureTerm() throws SQLException {
        return misc[6];
    }


    public String getCatalogTerm() throws SQLException {
        return misc[1];
    }


    /**
     * Each String getter in this group returns its misc entry as received; a null entry is passed
     * back as null.
     */
    public boolean isCatalogAtStart() throws SQLException {
        if ((supp[0] & 0x100) == 0)
            return false;
        return true;
    }

    public String getCatalogSeparator() throws SQLException {
        return misc[0];
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        if ((supp[2] & 2) == 0)
            return false;
        return true;
    }


    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        if ((supp[2] & 0x10) == 0)
            return false;
        return true;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        if ((supp[2] & 0x20) == 0)
            return false;
        return true;
    }


    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        if ((supp[2] & 4) == 0)
            return false;
        return true;
    }


    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        if ((supp[2] & 8) == 0)
            return false;
        return true;
    }


    /**
     * Catalog-support flags sit in the top four bits of supp[0], while
     * supportsCatalogsInTableDefinitions uses bit 1 of supp[1].
     */
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        if ((supp[0] & 0x10000000) == 0)
            return false;
        return true;
    }


    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        // 0x80000000 is the int sign bit; the test is against zero rather than greater than zero,
        // so a set bit, which makes the AND negative, still returns true.
        if ((supp[0] & 0x80000000) == 0)
            return false;
        return true;
    }


    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        if ((supp[1] & 1) == 0)
            return false;
        return true;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        if ((supp[0] & 0x20000000) == 0)
            return false;
        return true;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        if ((supp[0] & 0x40000000) == 0)
            return false;
        return true;
    }

    public boolean supportsPositionedDelete() throws SQLException {
        if ((supp[1] & 0x40000000) == 0)
            return false;
        return true;
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        if ((supp[1] & 0x80000000) == 0)
            return false;
        return true;
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        if ((supp[2] & 1) == 0)
            return false;
        return true;
    }


    public boolean supportsStoredProcedures() throws SQLException {
        if ((supp[2] & 0x40) == 0)
            return false;
        return true;
    }


    public boolean supportsSubqueriesInComparisons() throws SQLException {
        if ((supp[1] & 0x80) == 0)
            return false;
        return true;
    }


    public boolean supportsSubqueriesInExists() throws SQLException {
        if ((supp[1] & 0x100) == 0)
            return false;
        return true;
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        if ((supp[1] & 0x200) == 0)
            return false;
        return true;
    }


    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        if ((supp[1] & 0x400) == 0)
            return false;
        return true;
    }


    public boolean supportsCorrelatedSubqueries() throws SQLException {
        if ((supp[1] & 0x40) == 0)
            return false;
        return true;
    }


    public boolean supportsUnion() throws SQLException {
        if ((supp[2] & 0x80) == 0)
            return false;
        return true;
    }

    public boolean supportsUnionAll() throws SQLException {
        if ((supp[2] & 0x100) == 0)
            return false;
        return true;
    }


    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        if ((supp[1] & 0x1000000) == 0)
            return false;
        return true;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        if ((supp[1] & 0x4000000) == 0)
            return false;
        return true;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        if ((supp[1] & 0x2000000) == 0)
            return false;
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        if ((supp[1] & 0x8000000) == 0)
            return false;
        return true;
    }

    /**
     * Limit getters return the cached int unchanged; the indexes do not follow method order, for
     * example catalog name length is limt[3], procedure name length is limt[14] and schema name
     * length is limt[16].
     */
    public int getMaxBinaryLiteralLength() throws SQLException {
        return limt[2];
    }


    public int getMaxCharLiteralLength() throws SQLException {
        return limt[4];
    }


    public int getMaxColumnNameLength() throws SQLException {
        return limt[5];
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        return limt[6];
    }


    public int getMaxColumnsInIndex() throws SQLException {
        return limt[7];
    }


    public int getMaxColumnsInOrderBy() throws SQLException {
        return limt[8];
    }


    public int getMaxColumnsInSelect() throws SQLException {
        return limt[9];
    }


    public int getMaxColumnsInTable() throws SQLException {
        return limt[10];
    }


    public int getMaxConnections() throws SQLException {
        return limt[11];
    }


    public int getMaxCursorNameLength() throws SQLException {
        return limt[12];
    }


    public int getMaxIndexLength() throws SQLException {
        return limt[13];
    }

    public int getMaxSchemaNameLength() throws SQLException {
        return limt[16];
    }


    public int getMaxProcedureNameLength() throws SQLException {
        return limt[14];
    }


    public int getMaxCatalogNameLength() throws SQLException {
        return limt[3];
    }


    public int getMaxRowSize() throws SQLException {
        return limt[15];
    }


    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        if ((supp[0] & 0x80) == 0)
            return false;
        return true;
    }

    public int getMaxStatementLength() throws SQLException {
        return limt[17];
    }


    public int getMaxStatements() throws SQLException {
        return limt[18];
    }


    public int getMaxTableNameLength() throws SQLException {
        return limt[19];
    }


    public int getMaxTablesInSelect() throws SQLException {
        return limt[20];
    }


    public int getMaxUserNameLength() throws SQLException {
        return limt[21];
    }

    /**
     * limt[1] is passed back as received, with no check against the isolation mask in limt[0].
     */
    public int getDefaultTransactionIsolation() throws SQLException {
        return limt[1];
    }


    public boolean supportsTransactions() throws SQLException {
        if ((supp[0] & 0x40) == 0)
            return false;
        return true;
    }

    public boolean supportsTransactionIsolationLevel(int level)
        throws SQLException
    {
        // level is used directly as a bit mask against limt[0]; with limt[0] = 0x0A, level 2 gives
        // true and level 4 gives false, and level 0 always gives false.
        if ((limt[0] & level) == 0)
            return false;
        return true;
    }


    public boolean supportsDataDefinitionAndDataManipulationTransactions()
        throws SQLException
    {
        if ((supp[0] & 0x10) == 0)
            return false;
        return true;
    }


    public boolean supportsDataManipulationTransactionsOnly()
        throws SQLException
    {
        if ((supp[0] & 0x20) == 0)
            return false;
        return true;
    }


    public boolean dataDefinitionCausesTransactionCommit()
        throws SQLException
    {
        if ((supp[0] & 4) == 0)
            return false;
        return true;
    }

    public boolean dataDefinitionIgnoredInTransactions()
        throws SQLException
    {
        if ((supp[0] & 8) == 0)
            return false;
        return true;
    }




    public ResultSet getProcedures
                     (String catalog, String schema, String procedure)
        throws SQLException
    {
        // Parameter order in the array is the order the server receives them, here catalog,
        // schema, procedure.
        return metaQuery (proc,
                          new String[] {catalog, schema, procedure});
    }

    public ResultSet getProcedureColumns
                     (String catalog, String schema, String procedure, String column)
        throws SQLException
    {
        return metaQuery (pcol,
                          new String[] {catalog, schema, procedure, column});
    }

    public ResultSet getTables
                     (String catalog, String schema, String table, String[] type)
        throws SQLException
    {
        StringBuffer sb;
        String s = null;
        int n;
        // A null type array leaves s null, which is still sent as the fourth parameter.
        if (type != null) {
            sb = new StringBuffer();
            // Builds a comma-separated list of single-quoted names: {"TABLE", "VIEW"} becomes
            // 'TABLE','VIEW'; an empty array gives an empty string, and each name is copied as is
            // between the quotes.
            for (n = 0; n < type.length; ++n) {
                sb.append (n > 0 ? ",'" : "'");
                sb.append (type[n]);
                sb.append ('\'');
            }
            s = sb.toString();
        }
        return metaQuery (tabs, new String[] {catalog, schema, table, s});
    }


    public ResultSet getSchemas () throws SQLException {
        return metaQuery (schm, null);
    }


    public ResultSet getCatalogs () throws SQLException {
        return metaQuery (cats, null);
    }


    public ResultSet getTableTypes () throws SQLException {
        return metaQuery (tabt, null);
    }

    public ResultSet getColumns
                     (String catalog, String schema, String table, String column)
        throws SQLException
    {
        return metaQuery (cols,
                          new String[] {catalog, schema, table, column});
    }

    public ResultSet getColumnPrivileges
                     (String catalog, String schema, String table, String column)
        throws SQLException
    {
        return metaQuery (colp,
                          new String[] {catalog, schema, table, column});
    }

    public ResultSet getTablePrivileges
                     (String catalog, String schema, String table)
        throws SQLException
    {
        return metaQuery (tabp,
                          new String[] {catalog, schema, table});
    }

    public ResultSet getBestRowIdentifier
                     (String catalog, String schema, String table, int scope, boolean nullable)
        throws SQLException
    {
        // scope is sent as its decimal text, so scope 2 becomes "2", and nullable becomes "1" or
        // "0".
        return metaQuery (brid,
                          new String[] {catalog, schema, table, String.valueOf(scope), nullable ? ONE : ZERO});
    }

    public ResultSet getVersionColumns (String catalog, String schema, String table)
        throws SQLException
    {
        return metaQuery (vcol,
                          new String[] {catalog, schema, table});
    }

    public ResultSet getPrimaryKeys (String catalog, String schema, String table)
        throws SQLException
    {
        return metaQuery (pkey,
                          new String[] {catalog, schema, table});
    }

    public ResultSet getImportedKeys
                     (String catalog, String schema, String table)
        throws SQLException
    {
        return metaQuery (impt,
                          new String[] {catalog, schema, table});
    }

    public ResultSet getExportedKeys
                     (String catalog, String schema, String table)
        throws SQLException
    {
        return metaQuery (xprt,
                          new String[] {catalog, schema, table});
    }

    public ResultSet getCrossReference
                     (String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)
        throws SQLException
    {
        return metaQuery (xref,
                          new String[] {parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable});
    }

    public ResultSet getTypeInfo () throws SQLException {
        return metaQuery (type, null);
    }

    public ResultSet getIndexInfo
                     (String catalog, String schema, String table, boolean unique, boolean approximate)
        throws SQLException
    {
        // The two booleans go as "1" or "0" in fifth and sixth position after the three name
        // arguments; true and false for unique and approximate send "1" then "0".
        return metaQuery (indx,
                          new String[] {catalog, schema, table, unique ? ONE : ZERO, approximate ? ONE : ZERO});
    }

    /**
     * Each result-set type maps to a mask tested against cached limt[22]; with limt[22] = 0x11 the
     * forward-only mask 1 and the scroll-insensitive mask 16 match, while 14 for scroll-sensitive
     * gives 0x11 & 14 = 0 and so false.
     */
    public boolean supportsResultSetType (int type) throws SQLException {
        int mask;
        switch (type) {
            case ResultSet.TYPE_FORWARD_ONLY: mask = 1; break;
            case ResultSet.TYPE_SCROLL_INSENSITIVE: mask = 16; break;
            case ResultSet.TYPE_SCROLL_SENSITIVE: mask = 14; break;
            // An unrecognised type gets mask 0, which makes the test fail for any limt[22].
            default:   mask = 0;
        }
        if ((limt[22] & mask) == 0)
            return false;
        return true;
    }

    // limt[idx] holds either one 4-bit mask for all result set types or
    // one 4-bit mask per type, selected by the type's offset from 1002
    private boolean getRSOption (int idx, int type, int bit) {
        int mask;
        int n;
        // The shifted type must be 1, 2 or 3, so only values 1003 to 1005 are looked up; anything
        // else returns false without reading limt.
        type -= 1002;
        if (type < 1 || type > 3) return false;
        mask = limt[idx];
        // Any bit above the low nibble marks per-type mode: with limt[idx] = 0x0120 and type 1004,
        // type becomes 2 and n = (0x120 >> 8) & 0xf = 1. In that mode bits 0 to 3 are never read.
        // A value of 0xf or less is one mask applied to every type.
        if ((mask & ~0xf) != 0) {
            n = (mask >> type * 4) & 0xf;
        } else
            n = mask;
        if ((n & bit) == 0)
            return false;
        return true;
    }

    public boolean supportsResultSetConcurrency (int type, int concurrency)
        throws SQLException
    {
        int bit;
        switch (concurrency) {
            case ResultSet.CONCUR_READ_ONLY: bit = 1; break;
            // 14 (0xe) accepts any of bits 2, 4 or 8 in the selected nibble; an unknown
            // concurrency gives bit 0 and always returns false.
            case ResultSet.CONCUR_UPDATABLE: bit = 14; break;
            default:   bit = 0;
        }
        return getRSOption (23, type, bit);
    }

    public boolean ownUpdatesAreVisible (int type) throws SQLException {
        // The three own-visibility checks share limt[24] through getRSOption, with updates on bit
        // 4, deletes on bit 2 and inserts on bit 1.
        return getRSOption (24, type, 4);
    }

    public boolean ownDeletesAreVisible (int type) throws SQLException {
        return getRSOption (24, type, 2);
    }

    public boolean ownInsertsAreVisible (int type) throws SQLException {
        return getRSOption (24, type, 1);
    }

    public boolean othersUpdatesAreVisible (int type) throws SQLException {
        // Only scroll sensitive can see others' changes; 0xe is the same set of bits
        // supportsResultSetType accepts for it.
        if (type == ResultSet.TYPE_SCROLL_SENSITIVE &&
            (limt[22] & 0xe) != 0
        )
            return true;
        return false;
    }

    public boolean othersDeletesAreVisible (int type) throws SQLException {
        if (type == ResultSet.TYPE_SCROLL_SENSITIVE &&
            (limt[22] & 0xe) != 0
        )
            return true;
        return false;
    }

    /**
     * Unlike the other two others-visibility checks, inserts need bit 4 of limt[22] itself; with
     * limt[22] = 2 updates and deletes are visible but inserts are not.
     */
    public boolean othersInsertsAreVisible (int type) throws SQLException {
        if (type == ResultSet.TYPE_SCROLL_SENSITIVE &&
            (limt[22] & 4) != 0
        )
            return true;
        return false;
    }

    public boolean updatesAreDetected (int type) throws SQLException {
        // type is not used here: bit 4 of the whole limt[24] word is tested, with no per-type
        // nibble selected as getRSOption does.
        if ((limt[24] & 4) == 0)
            return false;
        return true;
    }

    public boolean deletesAreDetected (int type) throws SQLException {
        if ((limt[24] & 2) == 0)
            return false;
        return true;
    }

    public boolean insertsAreDetected (int type) throws SQLException {
        if ((limt[24] & 1) == 0)
            return false;
        return true;
    }

    /**
     * A constant answer, independent of the server's flags.
     */
    public boolean supportsBatchUpdates () throws SQLException { return true; }



    public ResultSet getUDTs (String catalog, String schemaPattern, String typeNamePattern, int[] types)
        throws SQLException
    {
        // Returns a result set built with no statement and sends no request; none of the arguments
        // are used.
        return new IDSResultSet(null);
    }


    public Connection getConnection() throws SQLException {
        // Returns the same connection object this metadata was built with.
        return conn;
    }



}
