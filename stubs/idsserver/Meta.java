/*
 * Stand-in IDS Server: database metadata (requests 0x60-0x79), answered from H2's own
 * DatabaseMetaData. Requests 118-120 send the capability tables that j102.sql.IDSDBMetaData
 * reads: each flag, limit and string at the position that answers the same question.
 */
package idsserver;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

class Meta
{
    /** Capability flags: word, bit, the DatabaseMetaData question it answers. */
    static final String[] SUPP = {
        "0 0x1 allProceduresAreCallable", "0 0x2 allTablesAreSelectable",
        "0 0x4 dataDefinitionCausesTransactionCommit", "0 0x8 dataDefinitionIgnoredInTransactions",
        "0 0x10 supportsDataDefinitionAndDataManipulationTransactions",
        "0 0x20 supportsDataManipulationTransactionsOnly", "0 0x40 supportsTransactions",
        "0 0x80 doesMaxRowSizeIncludeBlobs", "0 0x100 isCatalogAtStart", "0 0x200 isReadOnly",
        "0 0x400 nullPlusNonNullIsNull", "0 0x800 nullsAreSortedAtEnd", "0 0x1000 nullsAreSortedAtStart",
        "0 0x2000 nullsAreSortedHigh", "0 0x4000 nullsAreSortedLow", "0 0x8000 storesLowerCaseIdentifiers",
        "0 0x10000 storesMixedCaseIdentifiers", "0 0x20000 storesUpperCaseIdentifiers",
        "0 0x40000 supportsMixedCaseIdentifiers", "0 0x80000 storesLowerCaseQuotedIdentifiers",
        "0 0x100000 storesMixedCaseQuotedIdentifiers", "0 0x200000 storesUpperCaseQuotedIdentifiers",
        "0 0x400000 supportsMixedCaseQuotedIdentifiers", "0 0x800000 supportsAlterTableWithAddColumn",
        "0 0x1000000 supportsAlterTableWithDropColumn", "0 0x10000000 supportsCatalogsInDataManipulation",
        "0 0x20000000 supportsCatalogsInIndexDefinitions",
        "0 0x40000000 supportsCatalogsInPrivilegeDefinitions",
        "0 0x80000000 supportsCatalogsInProcedureCalls", "1 0x1 supportsCatalogsInTableDefinitions",
        "1 0x2 supportsColumnAliasing", "1 0x4 supportsConvert", "1 0x8 supportsCoreSQLGrammar",
        "1 0x10 supportsExtendedSQLGrammar", "1 0x20 supportsMinimumSQLGrammar",
        "1 0x40 supportsCorrelatedSubqueries", "1 0x80 supportsSubqueriesInComparisons",
        "1 0x100 supportsSubqueriesInExists", "1 0x200 supportsSubqueriesInIns",
        "1 0x400 supportsSubqueriesInQuantifieds", "1 0x800 supportsDifferentTableCorrelationNames",
        "1 0x1000 supportsTableCorrelationNames", "1 0x2000 supportsExpressionsInOrderBy",
        "1 0x4000 supportsFullOuterJoins", "1 0x8000 supportsLimitedOuterJoins",
        "1 0x10000 supportsGroupBy", "1 0x20000 supportsGroupByBeyondSelect",
        "1 0x40000 supportsGroupByUnrelated", "1 0x80000 supportsIntegrityEnhancementFacility",
        "1 0x100000 supportsLikeEscapeClause", "1 0x200000 supportsMultipleResultSets",
        "1 0x400000 supportsMultipleTransactions", "1 0x800000 supportsNonNullableColumns",
        "1 0x1000000 supportsOpenCursorsAcrossCommit", "1 0x2000000 supportsOpenStatementsAcrossCommit",
        "1 0x4000000 supportsOpenCursorsAcrossRollback",
        "1 0x8000000 supportsOpenStatementsAcrossRollback", "1 0x10000000 supportsOrderByUnrelated",
        "1 0x20000000 supportsOuterJoins", "1 0x40000000 supportsPositionedDelete",
        "1 0x80000000 supportsPositionedUpdate", "2 0x1 supportsSelectForUpdate",
        "2 0x2 supportsSchemasInDataManipulation", "2 0x4 supportsSchemasInIndexDefinitions",
        "2 0x8 supportsSchemasInPrivilegeDefinitions", "2 0x10 supportsSchemasInProcedureCalls",
        "2 0x20 supportsSchemasInTableDefinitions", "2 0x40 supportsStoredProcedures",
        "2 0x80 supportsUnion", "2 0x100 supportsUnionAll", "2 0x200 usesLocalFilePerTable",
        "2 0x400 usesLocalFiles"
    };

    /** Limits 2 to 21, by position; 0 is the isolation levels, 1 the default one. */
    static final String[] LIMT = { null, "getDefaultTransactionIsolation", "getMaxBinaryLiteralLength",
        "getMaxCatalogNameLength", "getMaxCharLiteralLength", "getMaxColumnNameLength",
        "getMaxColumnsInGroupBy", "getMaxColumnsInIndex", "getMaxColumnsInOrderBy", "getMaxColumnsInSelect",
        "getMaxColumnsInTable", "getMaxConnections", "getMaxCursorNameLength", "getMaxIndexLength",
        "getMaxProcedureNameLength", "getMaxRowSize", "getMaxSchemaNameLength", "getMaxStatementLength",
        "getMaxStatements", "getMaxTableNameLength", "getMaxTablesInSelect", "getMaxUserNameLength" };

    static final String[] MISC = { "getCatalogSeparator", "getCatalogTerm", "getDatabaseProductName",
        "getDatabaseProductVersion", "getExtraNameCharacters", "getIdentifierQuoteString", "getProcedureTerm",
        "getSchemaTerm", "getSearchStringEscape", "getUserName" };

    /** The lists of requests 0x71-0x75. */
    static final String[] LISTS = { "getNumericFunctions", "getSQLKeywords", "getStringFunctions",
        "getSystemFunctions", "getTimeDateFunctions" };

    static Object ask(DatabaseMetaData md, String question) throws SQLException
    {
        try
        {
            return DatabaseMetaData.class.getMethod(question).invoke(md);
        }
        catch (ReflectiveOperationException e)
        {
            throw new SQLException(question + ": " + e.getCause(), "HY000");
        }
    }

    static boolean request(IDSServer.Session session, IDSServer.Stmt s, int method)
        throws IOException, SQLException
    {
        DatabaseMetaData md = session.conn.getMetaData();
        switch (method)
        {
        case 118:
            int[] supp = new int[3];
            for (String row : SUPP)
            {
                String[] f = row.split(" ");
                if ((Boolean) ask(md, f[2]))
                    supp[Integer.parseInt(f[0])] |= (int) Long.decode(f[1]).longValue();
            }
            table(session, supp);
            return true;
        case 119:
            int[] limt = new int[25];
            for (int level = 1; level <= 8; level <<= 1)
                if (md.supportsTransactionIsolationLevel(level))
                    limt[0] |= level;
            for (int i = 1; i < LIMT.length; i++)
                limt[i] = (Integer) ask(md, LIMT[i]);
            limt[22] = (md.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY) ? 1 : 0)
                | (md.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE) ? 16 : 0)
                | (md.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE) ? 2 : 0)
                | (md.othersInsertsAreVisible(ResultSet.TYPE_SCROLL_SENSITIVE) ? 4 : 0);
            // one nibble per result set type; the low nibble of limt[24] tells what is detected
            limt[24] = (md.updatesAreDetected(ResultSet.TYPE_FORWARD_ONLY) ? 4 : 0)
                | (md.deletesAreDetected(ResultSet.TYPE_FORWARD_ONLY) ? 2 : 0)
                | (md.insertsAreDetected(ResultSet.TYPE_FORWARD_ONLY) ? 1 : 0);
            for (int type = 1003; type <= 1005; type++)
            {
                int shift = (type - 1002) * 4;
                limt[23] |= ((md.supportsResultSetConcurrency(type, ResultSet.CONCUR_READ_ONLY) ? 1 : 0)
                    | (md.supportsResultSetConcurrency(type, ResultSet.CONCUR_UPDATABLE) ? 2 : 0)) << shift;
                limt[24] |= ((md.ownUpdatesAreVisible(type) ? 4 : 0) | (md.ownDeletesAreVisible(type) ? 2 : 0)
                    | (md.ownInsertsAreVisible(type) ? 1 : 0)) << shift;
            }
            table(session, limt);
            return true;
        case 120:
            session.ok();
            session.writeInt(MISC.length);
            for (String q : MISC)
                session.writeString((String) ask(md, q));
            return true;
        case 121:
            int from = session.readInt(), to = session.readInt();
            session.reply(md.supportsConvert(from, to) ? IDSServer.OK : 404, null);
            return true;
        }
        if (method >= 0x71)
        {
            session.ok();
            session.writeString((String) ask(md, LISTS[method - 0x71]));
            return true;
        }
        String[] p = new String[session.readInt()];
        for (int i = 0; i < p.length; i++)
            p[i] = session.readString();
        ResultSet rs = catalog(md, method - 0x60, p);
        session.closeResult(s);
        session.ok();
        session.describe(s, rs);
        return true;
    }

    static void table(IDSServer.Session session, int[] words) throws IOException
    {
        session.ok();
        session.writeInt(words.length);
        for (int w : words)
            session.write(w, 4);
    }

    /** The catalog query n with the parameters as IDSDBMetaData sends them. */
    static ResultSet catalog(DatabaseMetaData md, int n, String[] p) throws SQLException
    {
        switch (n)
        {
        case 0: return md.getCatalogs();
        case 1: return md.getSchemas();
        case 2: return md.getTableTypes();
        case 3: return md.getTypeInfo();
        case 4: return md.getBestRowIdentifier(p[0], p[1], p[2], Integer.parseInt(p[3]), "1".equals(p[4]));
        case 5: return md.getColumnPrivileges(p[0], p[1], p[2], p[3]);
        case 6: return md.getColumns(p[0], p[1], p[2], p[3]);
        case 7: return md.getCrossReference(p[0], p[1], p[2], p[3], p[4], p[5]);
        case 8: return md.getExportedKeys(p[0], p[1], p[2]);
        case 9: return md.getImportedKeys(p[0], p[1], p[2]);
        case 10: return md.getIndexInfo(p[0], p[1], p[2], "1".equals(p[3]), "1".equals(p[4]));
        case 11: return md.getPrimaryKeys(p[0], p[1], p[2]);
        case 12: return md.getProcedureColumns(p[0], p[1], p[2], p[3]);
        case 13: return md.getProcedures(p[0], p[1], p[2]);
        case 14: return md.getTablePrivileges(p[0], p[1], p[2]);
        case 15:
            // the types come as 'A','B'
            String[] types = p[3] == null ? null : p[3].isEmpty() ? new String[0] :
                p[3].substring(1, p[3].length() - 1).split("','");
            return md.getTables(p[0], p[1], p[2], types);
        case 16: return md.getVersionColumns(p[0], p[1], p[2]);
        }
        throw new SQLException("Unknown catalog query " + n, "HY000");
    }
}
