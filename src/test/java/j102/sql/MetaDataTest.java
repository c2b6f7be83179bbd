/*
 * Checks the j102 driver's database metadata against an H2 in-memory connection opened directly
 * through DriverManager. A one-time setup connects through DriverTest, then creates two tables
 * linked by a foreign key and a view, all with the MD_ prefix so that catalog queries can filter
 * on it. One test compares every no-argument answer found by reflection, plus the capability
 * checks that take type or isolation codes. The other runs catalog queries and checks either exact
 * rows or only that the row counts match H2's. Both tests share the static connections and
 * metadata objects, which are never closed here.
 */
package j102.sql;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

public class MetaDataTest
{
    /**
     * The driver under test and its metadata; getConnection must hand back this very connection
     * object.
     */
    static Connection c;
    static DatabaseMetaData md;
    /**
     * A separate H2 connection whose metadata answers serve as the expected values.
     */
    static java.sql.Connection h2;
    static java.sql.DatabaseMetaData h;

    @BeforeClass
    public static void start() throws Exception
    {
        DriverTest.start();
        c = DriverTest.connect();
        md = c.getMetaData();
        h2 = java.sql.DriverManager.getConnection("jdbc:h2:mem:test", "sa", "secret");
        h = h2.getMetaData();
        c.createStatement().executeUpdate("CREATE TABLE MD_T (ID INT PRIMARY KEY, NAME VARCHAR(10) NOT NULL)");
        c.createStatement().executeUpdate("CREATE VIEW MD_V AS SELECT ID FROM MD_T");
        // MD_C references MD_T(ID), so it can only be created after MD_T exists.
        c.createStatement().executeUpdate("CREATE TABLE MD_C (ID INT PRIMARY KEY, T INT REFERENCES MD_T(ID))");
    }

    /** Every flag, limit and string answer without arguments, against H2's own. */
    @Test
    public void capabilityAnswersAreTheDatabases() throws Exception
    {
        int n = 0;
        for (Method m : DatabaseMetaData.class.getMethods())
        {
            String name = m.getName();
            // Only no-argument methods can be invoked without arguments; ResultSet and Connection
            // results would be distinct objects from each driver; getDriver*, getURL and
            // supportsBatchUpdates are kept out of the comparison with H2, and getURL is checked
            // separately below.
            if (m.getParameterCount() > 0 || m.getReturnType() == ResultSet.class
                || m.getReturnType() == Connection.class || name.startsWith("getDriver")
                || name.equals("getURL") || name.equals("supportsBatchUpdates"))
                continue;
            // Calls the same-named no-argument method of java.sql.DatabaseMetaData on H2, with the
            // method name as the assertion message so a mismatch names it; a j102 method with no
            // such counterpart would throw NoSuchMethodException here.
            assertEquals(name, java.sql.DatabaseMetaData.class.getMethod(name).invoke(h), m.invoke(md));
            n++;
        }
        // Guards against a filter that skips nearly everything and lets the loop pass vacuously.
        assertTrue(n > 100);
        // The standard ResultSet codes for forward-only, scroll-insensitive and scroll-sensitive;
        // 1007 and 1008 below are the read-only and updatable concurrency codes.
        int[] types = { 1003, 1004, 1005 };
        for (int t : types)
        {
            assertEquals(h.supportsResultSetType(t), md.supportsResultSetType(t));
            assertEquals(h.supportsResultSetConcurrency(t, 1007), md.supportsResultSetConcurrency(t, 1007));
            assertEquals(h.supportsResultSetConcurrency(t, 1008), md.supportsResultSetConcurrency(t, 1008));
            assertEquals(h.ownUpdatesAreVisible(t), md.ownUpdatesAreVisible(t));
            assertEquals(h.ownDeletesAreVisible(t), md.ownDeletesAreVisible(t));
            assertEquals(h.ownInsertsAreVisible(t), md.ownInsertsAreVisible(t));
            assertEquals(h.othersUpdatesAreVisible(t), md.othersUpdatesAreVisible(t));
            assertEquals(h.updatesAreDetected(t), md.updatesAreDetected(t));
            assertEquals(h.deletesAreDetected(t), md.deletesAreDetected(t));
        }
        // The Connection isolation codes: none, read uncommitted, read committed, repeatable read
        // and serializable.
        for (int level : new int[] { 0, 1, 2, 4, 8 })
            assertEquals(h.supportsTransactionIsolationLevel(level), md.supportsTransactionIsolationLevel(level));
        // The URL is held to the driver's own URL rather than to H2's.
        assertEquals(DriverTest.url, md.getURL());
        assertSame(c, md.getConnection());
    }

    /**
     * Counts the rows and compares the given column of the first want.length rows, in order, with
     * want; later rows are only counted, and the set is closed at the end. For example, wants
     * MD_C, MD_T and MD_V on a three-row result check all three and return 3. The column is read
     * only while a wanted value remains, so with no wants its name is never used. Too few rows
     * leave wants unchecked, so callers also assert the count.
     */
    static int rows(ResultSet rs, String column, String... want) throws SQLException
    {
        int n = 0;
        while (rs.next())
        {
            if (n < want.length)
                assertEquals(want[n], rs.getString(column));
            n++;
        }
        rs.close();
        return n;
    }

    /**
     * Counts the rows of an H2 result without checking or closing it.
     */
    static int rows(java.sql.ResultSet rs) throws java.sql.SQLException
    {
        int n = 0;
        while (rs.next())
            n++;
        return n;
    }

    @Test
    public void catalogQueriesAnswerAsTheDatabase() throws Exception
    {
        // The names are expected in sorted order, so the view comes after both tables.
        assertEquals(3, rows(md.getTables(null, "PUBLIC", "MD_%", null), "TABLE_NAME", "MD_C", "MD_T", "MD_V"));
        assertEquals(1, rows(md.getTables(null, "PUBLIC", "MD_%", new String[] { "VIEW" }), "TABLE_NAME", "MD_V"));
        // Both drivers get the same type filter, and only their row counts must agree.
        assertEquals(rows(h.getTables(null, null, "MD_%", new String[] { "BASE TABLE", "VIEW" })),
            rows(md.getTables(null, null, "MD_%", new String[] { "BASE TABLE", "VIEW" }), "TABLE_NAME"));
        ResultSet cols = md.getColumns(null, null, "MD_T", "%");
        assertTrue(cols.next());
        assertEquals("ID", cols.getString("COLUMN_NAME"));
        assertEquals(Types.INTEGER, cols.getInt("DATA_TYPE"));
        assertTrue(cols.next());
        // Column 4 of a getColumns row is COLUMN_NAME; the size 10 comes from VARCHAR(10).
        assertEquals("NAME", cols.getString(4));
        assertEquals(10, cols.getInt("COLUMN_SIZE"));
        assertFalse(cols.next());
        assertEquals(1, rows(md.getPrimaryKeys(null, null, "MD_T"), "COLUMN_NAME", "ID"));
        assertEquals(rows(h.getTypeInfo()), rows(md.getTypeInfo(), "TYPE_NAME"));
        // Only the first index row's TABLE_NAME is checked; the rest only count.
        assertEquals(rows(h.getIndexInfo(null, null, "MD_T", true, false)),
            rows(md.getIndexInfo(null, null, "MD_T", true, false), "TABLE_NAME", "MD_T"));
        assertEquals(rows(h.getSchemas()), rows(md.getSchemas(), "TABLE_SCHEM"));
        assertEquals(rows(h.getTableTypes()), rows(md.getTableTypes(), "TABLE_TYPE"));
        // No rows are expected and the result has no columns at all; since rows reads TYPE_NAME
        // only for wanted values, the empty column list does not fail.
        assertEquals(0, rows(md.getUDTs(null, null, "%", null), "TYPE_NAME"));
        assertEquals(0, md.getUDTs(null, null, "%", null).getMetaData().getColumnCount());
        assertEquals(rows(h.getCatalogs()), rows(md.getCatalogs(), "TABLE_CAT", "TEST"));
        // The key MD_C.T to MD_T.ID, seen from the referencing table, from the referenced table
        // and as a cross reference between the two.
        assertEquals(1, rows(md.getImportedKeys(null, null, "MD_C"), "FKCOLUMN_NAME", "T"));
        assertEquals(1, rows(md.getExportedKeys(null, null, "MD_T"), "FKTABLE_NAME", "MD_C"));
        assertEquals(1, rows(md.getCrossReference(null, null, "MD_T", null, null, "MD_C"), "PKCOLUMN_NAME", "ID"));
        assertEquals(rows(h.getBestRowIdentifier(null, null, "MD_T", 0, false)),
            rows(md.getBestRowIdentifier(null, null, "MD_T", 0, false), "COLUMN_NAME"));
        assertEquals(rows(h.getVersionColumns(null, null, "MD_T")), rows(md.getVersionColumns(null, null, "MD_T"), "COLUMN_NAME"));
        assertEquals(rows(h.getColumnPrivileges(null, null, "MD_T", "%")),
            rows(md.getColumnPrivileges(null, null, "MD_T", "%"), "COLUMN_NAME"));
        assertEquals(rows(h.getTablePrivileges(null, null, "MD_%")), rows(md.getTablePrivileges(null, null, "MD_%"), "TABLE_NAME"));
        assertEquals(rows(h.getProcedures(null, null, "%")), rows(md.getProcedures(null, null, "%"), "PROCEDURE_NAME"));
        assertEquals(rows(h.getProcedureColumns(null, null, "%", "%")),
            rows(md.getProcedureColumns(null, null, "%", "%"), "COLUMN_NAME"));

        assertEquals(h.getSQLKeywords(), md.getSQLKeywords());
        assertEquals(h.getNumericFunctions(), md.getNumericFunctions());
        assertEquals(h.getStringFunctions(), md.getStringFunctions());
        assertEquals(h.getSystemFunctions(), md.getSystemFunctions());
        assertEquals(h.getTimeDateFunctions(), md.getTimeDateFunctions());

        // H2 converts every type to every other: the answer is always yes
        assertEquals(h.supportsConvert(Types.INTEGER, Types.VARCHAR), md.supportsConvert(Types.INTEGER, Types.VARCHAR));
        assertEquals(h.supportsConvert(Types.BLOB, Types.DATE), md.supportsConvert(Types.BLOB, Types.DATE));
    }
}
