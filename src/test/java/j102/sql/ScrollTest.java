/*
 * Exercises cursor movement and row changes on result sets of the j102 driver, over connections
 * from DriverTest. A one-time setup fills table SC with 30 rows whose ID equals their position, so
 * at can check the row number and its value together. Small fetch sizes of 4 or 5 make the tests'
 * jumps cross many fetch-sized blocks, forward and in reverse. The change tests build their own
 * tables, edit rows through updatable result sets, then read the table back through a plain
 * statement to confirm what reached the database. Each test opens and closes its own connection.
 */
package j102.sql;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScrollTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        DriverTest.start();
        Connection c = DriverTest.connect();
        // SYSTEM_RANGE(1, 30) yields X from 1 to 30, so ID runs 1 to 30 and V runs r1 to r30.
        c.createStatement().executeUpdate("CREATE TABLE SC AS SELECT X AS ID, 'r' || X AS V FROM SYSTEM_RANGE(1, 30)");
        c.close();
    }

    /**
     * A read-only statement of the given scroll type and fetch size over SC in ID order, so row n
     * holds ID n.
     */
    static ResultSet scroll(Connection c, int type, int fetch) throws SQLException
    {
        Statement s = c.createStatement(type, ResultSet.CONCUR_READ_ONLY);
        s.setFetchSize(fetch);
        return s.executeQuery("SELECT ID FROM SC ORDER BY ID");
    }

    /**
     * Valid only on SC in ID order, where the row number equals the ID.
     */
    static void at(ResultSet rs, int row) throws SQLException
    {
        assertEquals("row", row, rs.getRow());
        assertEquals("value", row, rs.getInt(1));
    }

    @Test
    public void scrollsInAndOutOfTheCache() throws Exception
    {
        Connection c = DriverTest.connect();
        ResultSet rs = scroll(c, ResultSet.TYPE_SCROLL_INSENSITIVE, 5);
        assertTrue(rs.isBeforeFirst());
        // The cursor goes to 10, +2 to 12, +5 to 17, back to 16, -10 to 6, then on to 7, crossing
        // the 5-row fetch blocks in both directions.
        assertTrue(rs.absolute(10));
        at(rs, 10);
        assertTrue(rs.relative(2));
        at(rs, 12);
        assertTrue(rs.relative(5));
        at(rs, 17);
        assertTrue(rs.previous());
        at(rs, 16);
        assertTrue(rs.relative(-10));
        at(rs, 6);
        assertTrue(rs.next());
        at(rs, 7);
        assertTrue(rs.first());
        assertTrue(rs.isFirst());
        at(rs, 1);
        // previous from the first row returns false and leaves the cursor before the first row,
        // from where next lands on row 1 again.
        assertFalse(rs.previous());
        assertTrue(rs.isBeforeFirst());
        assertTrue(rs.next());
        at(rs, 1);
        assertTrue(rs.last());
        assertTrue(rs.isLast());
        at(rs, 30);
        assertFalse(rs.next());
        assertTrue(rs.isAfterLast());
        // After the last row getRow reports 0, yet previous still steps back to row 30.
        assertEquals(0, rs.getRow());
        assertTrue(rs.previous());
        at(rs, 30);
        // absolute(-3) counts from the end, 30 - 3 + 1 = 28; relative(10) from 28 would reach 38,
        // past the end, so it fails and leaves the cursor after the last row.
        assertTrue(rs.absolute(-3));
        at(rs, 28);
        assertFalse(rs.relative(10));
        assertTrue(rs.isAfterLast());
        rs.beforeFirst();
        assertTrue(rs.isBeforeFirst());
        for (int i = 1; i <= 30; i++)
        {
            assertTrue(rs.next());
            at(rs, i);
        }
        assertFalse(rs.next());
        // absolute(31), one past the end, fails and also leaves the cursor after the last row.
        assertFalse(rs.absolute(31));
        assertTrue(rs.isAfterLast());
        c.close();
    }

    @Test
    public void fetchesInReverse() throws Exception
    {
        Connection c = DriverTest.connect();
        ResultSet rs = scroll(c, ResultSet.TYPE_SCROLL_SENSITIVE, 4);
        // The reverse fetch direction must be kept and reported back.
        rs.setFetchDirection(ResultSet.FETCH_REVERSE);
        assertEquals(ResultSet.FETCH_REVERSE, rs.getFetchDirection());
        rs.afterLast();
        assertTrue(rs.isAfterLast());
        // Walks all 30 rows backwards from after the last row, with a fetch size of 4.
        for (int i = 30; i >= 1; i--)
        {
            assertTrue(rs.previous());
            at(rs, i);
        }
        assertFalse(rs.previous());
        assertTrue(rs.isBeforeFirst());
        // A jump after the backward walk, then one step back, lands on 19.
        assertTrue(rs.absolute(20));
        assertTrue(rs.previous());
        at(rs, 19);
        c.close();
    }

    @Test
    public void updatesInsertsAndDeletesRows() throws Exception
    {
        Connection c = DriverTest.connect();
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE UP (ID INT PRIMARY KEY, NAME VARCHAR(20), N DECIMAL(6,2))");
        st.executeUpdate("INSERT INTO UP SELECT X, 'n' || X, X FROM SYSTEM_RANGE(1, 12)");
        Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        s.setFetchSize(4);
        ResultSet rs = s.executeQuery("SELECT ID, NAME, N FROM UP ORDER BY ID");
        assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());

        // absolute(2), then next, lands on ID 3.
        assertTrue(rs.absolute(2));
        assertTrue(rs.next());
        rs.updateString("NAME", "three");
        // The scale argument is 2, and the table reads 3.456 back as 3.46 below; getString already
        // sees the pending NAME before updateRow.
        rs.updateObject(3, new BigDecimal("3.456"), 2);
        assertEquals("three", rs.getString(2));
        rs.updateRow();
        assertTrue(rowState(rs, "three", true, false, false));

        assertTrue(rs.next());
        rs.updateString(2, "dropped");
        // cancelRowUpdates drops the pending change, so column 2 reads n4 again and the delete
        // removes the unchanged row 4.
        rs.cancelRowUpdates();
        assertEquals("n4", rs.getString(2));
        rs.deleteRow();
        assertTrue(rs.rowDeleted());

        // The insert row is apart from the cursor: the values fill ID, NAME and N of a new row
        // 100, and moveToCurrentRow returns to row 4, which still reads ID 4 though it is deleted.
        rs.moveToInsertRow();
        rs.updateInt(1, 100);
        rs.updateString(2, "new");
        rs.updateNull(3);
        rs.insertRow();
        assertTrue(rs.rowInserted());
        assertEquals("new", rs.getString(2));
        rs.moveToCurrentRow();
        assertEquals(4, rs.getInt(1));

        // back to the updated row (in the cache) and on past the cache
        assertTrue(rs.previous());
        assertTrue(rowState(rs, "three", true, false, false));
        // absolute(11) moves far away, and jumping back to 4 and 3 must still report their deleted
        // and updated status.
        assertTrue(rs.absolute(11));
        assertTrue(rs.absolute(4));
        assertTrue(rs.rowDeleted());
        assertTrue(rs.absolute(3));
        assertTrue(rs.rowUpdated());
        // rows without a status, in cache slots that held the changed rows
        for (int i = 5; i <= 12; i++)
        {
            assertTrue(rs.absolute(i));
            assertFalse(rs.rowUpdated() || rs.rowDeleted());
        }

        // Reads the table directly: ID 4 is gone, leaving 3 and the inserted 100, whose N is NULL
        // from updateNull.
        ResultSet q = st.executeQuery("SELECT ID, NAME, N FROM UP WHERE ID IN (3, 4, 100) ORDER BY ID");
        assertTrue(q.next());
        assertEquals("three", q.getString(2));
        assertEquals(new BigDecimal("3.46"), q.getBigDecimal(3));
        assertTrue(q.next());
        assertEquals(100, q.getInt(1));
        assertEquals("new", q.getString(2));
        q.getString(3);
        assertTrue(q.wasNull());
        assertFalse(q.next());
        c.close();
    }

    @Test
    public void forwardOnlyRowChangesKeepTheRowsAfterThem() throws Exception
    {
        Connection c = DriverTest.connect();
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE FW (ID INT PRIMARY KEY, V VARCHAR(20))");
        st.executeUpdate("INSERT INTO FW SELECT X, 'f' || X FROM SYSTEM_RANGE(1, 20)");
        Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        // A forward-only cursor with fetch size 4: the change at row 2 and the delete at row 5
        // must not make it skip or repeat any later row.
        s.setFetchSize(4);
        ResultSet rs = s.executeQuery("SELECT ID, V FROM FW ORDER BY ID");
        rs.next();
        rs.next();
        rs.updateString(2, "CHANGED");
        rs.updateRow();
        for (int id = 3; id <= 20; id++)
        {
            assertTrue(rs.next());
            assertEquals(id, rs.getInt(1));
            if (id == 5)
                rs.deleteRow();
        }
        assertFalse(rs.next());
        // 19 rows remain after deleting ID 5; MAX(V) is f9 because the strings compare by
        // character, which puts f9 above f10 to f20 and CHANGED, starting with uppercase C, below
        // them.
        ResultSet q = st.executeQuery("SELECT COUNT(*), MAX(V) FROM FW");
        assertTrue(q.next());
        assertEquals(19, q.getInt(1));
        assertEquals("f9", q.getString(2));
        q = st.executeQuery("SELECT V FROM FW WHERE ID = 2");
        assertTrue(q.next());
        assertEquals("CHANGED", q.getString(1));
        c.close();
    }

    @Test
    public void readOnlyRowChangeFailsAndTheLinkGoesOn() throws Exception
    {
        Connection c = DriverTest.connect();
        Statement st = c.createStatement();
        st.setFetchSize(4);
        // A plain createStatement gives a read-only result; updateInt is accepted, and the failure
        // comes only at updateRow.
        ResultSet ro = st.executeQuery("SELECT ID FROM SC ORDER BY ID");
        assertTrue(ro.next());
        ro.updateInt(1, 5);
        try
        {
            ro.updateRow();
            fail("read-only row changed");
        }
        catch (SQLException e)
        {
            // The SQL state the driver must report for a change on a read-only result.
            assertEquals("90140", e.getSQLState());
        }
        // After the failure the same result keeps returning every remaining row in order.
        for (int id = 2; id <= 30; id++)
        {
            assertTrue(ro.next());
            assertEquals(id, ro.getInt(1));
        }
        ResultSet q = st.executeQuery("SELECT COUNT(*) FROM SC WHERE ID IN (2, 3)");
        assertTrue(q.next());
        assertEquals(2, q.getInt(1));
        c.close();
    }

    @Test
    public void rowChangesTakeStreams() throws Exception
    {
        Connection c = DriverTest.connect();
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE RS (ID INT PRIMARY KEY, V VARCHAR(20), B VARBINARY(20))");
        st.executeUpdate("INSERT INTO RS VALUES (1, 'one', NULL)");
        ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
            .executeQuery("SELECT ID, V, B FROM RS");
        assertTrue(rs.next());
        // The length 11 is the byte count of "from stream".
        rs.updateAsciiStream(2, new ByteArrayInputStream("from stream".getBytes()), 11);
        rs.updateRow();
        rs.moveToInsertRow();
        rs.updateInt(1, 2);
        // V is never set on the insert row, and only B is read back for row 2.
        rs.updateBinaryStream(3, new ByteArrayInputStream(new byte[] { 1, 2 }), 2);
        rs.insertRow();
        ResultSet q = st.executeQuery("SELECT V, B FROM RS ORDER BY ID");
        assertTrue(q.next());
        assertEquals("from stream", q.getString(1));
        assertTrue(q.next());
        assertArrayEquals(new byte[] { 1, 2 }, q.getBytes(2));
        c.close();
    }

    /**
     * True when column 2 equals name and the updated, deleted and inserted flags all match; the
     * name is checked first, and && stops there on a mismatch.
     */
    static boolean rowState(ResultSet rs, String name, boolean upd, boolean del, boolean ins) throws SQLException
    {
        return name.equals(rs.getString(2)) && rs.rowUpdated() == upd && rs.rowDeleted() == del
            && rs.rowInserted() == ins;
    }
}
