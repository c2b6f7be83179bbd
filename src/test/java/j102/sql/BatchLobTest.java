/*
 * Tests the driver's streamed parameters, statement batches and LOB handles against the shared
 * test server, then reads the stored values back to compare them. Expected bytes and text come
 * from data and text, which rebuild the same content for a given length, so a write and its later
 * check only need to agree on n. Each test opens its own connection and uses a table name of its
 * own.
 */
package j102.sql;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

public class BatchLobTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Reuses DriverTest's server; start does nothing if it has already run.
        DriverTest.start();
    }

    /**
     * Byte i is i·7 cut to 8 bits; for example, i = 37 gives 259, which becomes 3.
     */
    static byte[] data(int n)
    {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 7);
        return b;
    }

    /**
     * Repeats the ten letters a to j and cuts the result to n. The character at 1-based position p
     * is therefore letter (p − 1) % 10, so positions 5 to 8 read efgh.
     */
    static String text(int n)
    {
        StringBuilder s = new StringBuilder();
        while (s.length() < n)
            s.append("abcdefghij");
        return s.substring(0, n);
    }

    @Test
    public void streamParametersAreSentWhenAskedFor() throws Exception
    {
        Connection c = DriverTest.connect();
        c.createStatement().executeUpdate("CREATE TABLE STR (ID INT, B VARBINARY(20000), T VARCHAR(20000))");
        PreparedStatement p = c.prepareStatement("INSERT INTO STR VALUES (?, ?, ?)");
        p.setInt(1, 1);
        // Streams are given with their lengths: 10000 binary bytes and 9000 ASCII characters, both
        // larger than a small literal.
        p.setBinaryStream(2, new ByteArrayInputStream(data(10000)), 10000);
        p.setAsciiStream(3, new ByteArrayInputStream(text(9000).getBytes()), 9000);
        assertEquals(1, p.executeUpdate());
        p.setInt(1, 2);
        // Row 2 sends a stream through setObject as LONGVARBINARY, and a Unicode stream of 10
        // UTF-16BE bytes that decodes to the five characters read back below.
        p.setObject(2, new ByteArrayInputStream(data(5)), Types.LONGVARBINARY);
        p.setUnicodeStream(3, new ByteArrayInputStream("h\u00e9llo".getBytes("UTF-16BE")), 10);
        assertEquals(1, p.executeUpdate());
        p.setInt(1, 3);
        p.setNull(2, Types.VARBINARY);
        // The stream here comes with no length, so the driver must read it to its end.
        p.setObject(3, new ByteArrayInputStream("unknown length".getBytes()), Types.LONGVARCHAR);
        assertEquals(1, p.executeUpdate());

        ResultSet rs = c.createStatement().executeQuery("SELECT B, T FROM STR ORDER BY ID");
        assertTrue(rs.next());
        assertArrayEquals(data(10000), rs.getBytes(1));
        assertEquals(text(9000), rs.getString(2));
        assertTrue(rs.next());
        assertArrayEquals(data(5), rs.getBytes(1));
        assertEquals("h\u00e9llo", rs.getString(2));
        assertTrue(rs.next());
        assertEquals("unknown length", rs.getString(2));
        c.close();
    }

    @Test
    public void batchesCountAndChainTheirErrors() throws Exception
    {
        Connection c = DriverTest.connect();
        Statement s = c.createStatement();
        s.executeUpdate("CREATE TABLE BT (ID INT PRIMARY KEY, V VARCHAR(10), B VARBINARY(100))");
        s.addBatch("INSERT INTO BT (ID) VALUES (1)");
        s.addBatch("INSERT INTO BT (ID) VALUES (2), (3)");
        // One count per statement: 1 for the single-row insert, 2 for the two-row insert.
        assertArrayEquals(new int[] { 1, 2 }, s.executeBatch());
        s.addBatch("INSERT INTO BT (ID) VALUES (4)");
        s.addBatch("INSERT INTO BT (ID) VALUES (1)");
        s.addBatch("UPDATE BT SET V = 'x'");
        try
        {
            // The duplicate key 1 makes the batch fail with 23505. The next exception stays null,
            // so only this one error is reported.
            s.executeBatch();
            fail();
        }
        catch (SQLException e)
        {
            assertEquals("23505", e.getSQLState());
            assertNull(e.getNextException());
        }
        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM BT WHERE V = 'x'");
        rs.next();
        // A count of 4 means that the insert of row 4 before the failure and the UPDATE after it
        // both ran, so the batch goes on past a failing statement.
        assertEquals(4, rs.getInt(1));

        PreparedStatement p = c.prepareStatement("INSERT INTO BT VALUES (?, ?, ?)");
        int[] ids = { 10, 11, 2, 12, 13 };
        for (int i = 0; i < ids.length; i++)
        {
            p.setInt(1, ids[i]);
            p.setString(2, "p" + i);
            // Id 2 already exists, so the third row fails. The fourth row, id 12, sends its bytes
            // as a 50-byte stream; the others send data(i).
            if (i == 3)
                p.setBinaryStream(3, new ByteArrayInputStream(data(50)), 50);
            else
                p.setBytes(3, data(i));
            p.addBatch();
        }
        try
        {
            // While rows are queued for the batch, execute is refused and only executeBatch may
            // run them.
            p.execute();
            fail();
        }
        catch (SQLException e)
        {
            assertEquals("Must call executeBatch", e.getMessage());
        }
        try
        {
            p.executeBatch();
            fail();
        }
        catch (SQLException e)
        {
            assertEquals("23505", e.getSQLState());
        }
        rs = s.executeQuery("SELECT ID, B FROM BT WHERE ID >= 10 ORDER BY ID");
        for (int id : new int[] { 10, 11, 12, 13 })
        {
            assertTrue(rs.next());
            assertEquals(id, rs.getInt(1));
        }
        // The loop leaves rs on id 13, the row added with i = 4, so its bytes are data(4).
        assertArrayEquals(data(4), rs.getBytes(2));
        // The failed executeBatch still emptied the queue, so a second call returns no counts, and
        // a fresh one-row batch returns 1.
        assertArrayEquals(new int[0], p.executeBatch());
        p.setInt(1, 20);
        p.setString(2, "q");
        p.setNull(3, Types.VARBINARY);
        p.addBatch();
        assertArrayEquals(new int[] { 1 }, p.executeBatch());
        c.close();
    }

    @Test
    public void lobsThroughHandles() throws Exception
    {
        Connection c = DriverTest.connect();
        Statement s = c.createStatement();
        s.executeUpdate("CREATE TABLE LT (ID INT PRIMARY KEY, B BLOB, C CLOB)");
        PreparedStatement p = c.prepareStatement("INSERT INTO LT VALUES (?, ?, ?)");
        p.setInt(1, 1);
        p.setBytes(2, data(6000));
        p.setString(3, text(5000));
        p.executeUpdate();

        ResultSet rs = s.executeQuery("SELECT B, C FROM LT");
        assertTrue(rs.next());
        Blob b = rs.getBlob(1);
        Clob cl = (Clob) rs.getObject("C");
        assertEquals(6000, b.length());
        // LOB positions start at 1, so bytes 10 to 19 are array indices 9 to 18.
        assertArrayEquals(Arrays.copyOfRange(data(6000), 9, 19), b.getBytes(10, 10));
        assertEquals("efgh", cl.getSubString(5, 4));
        InputStream in = rs.getBinaryStream(1);
        byte[] all = new byte[6000];
        for (int i = 0; i < 6000; i++)
            all[i] = (byte) in.read();
        assertEquals(-1, in.read());
        assertArrayEquals(data(6000), all);
        InputStream a = cl.getAsciiStream();
        for (int i = 0; i < 4999; i++)
            a.read();
        // Character 5000 is letter (5000 − 1) % 10 = 9, which is j, and the stream ends right
        // after it.
        assertEquals('j', a.read());
        assertEquals(-1, a.read());

        // position counts from 1 as well: the slice taken from index 2 is found at 3. The pattern
        // "cde" occurs at 3 and at 13, and the search starting at 4 finds 13.
        assertEquals(3, b.position(Arrays.copyOfRange(data(6000), 2, 5), 1));
        assertEquals(-1, b.position(new byte[] { 1, 2, 3 }, 1));
        assertEquals(13, cl.position("cde", 4));
        assertEquals(1, cl.position(cl, 1));
        assertEquals(1, b.position(b, 1));

        // Writing 3 bytes at position 5999 overwrites the last two and appends one, giving a
        // length of 6001.
        assertEquals(3, b.setBytes(5999, new byte[] { 9, 9, 9 }));
        assertEquals(6001, b.length());
        // Offset 1 and length 2 of "XYZ" write "YZ" at position 1, so the text now starts "YZc".
        assertEquals(2, cl.setString(1, "XYZ", 1, 2));
        assertEquals("YZc", cl.getSubString(1, 3));
        try
        {
            // Position 6000 lies beyond the 5000 characters, and the driver surfaces the index
            // error in the SQLException message.
            cl.setString(6000, "far");
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("java.lang.StringIndexOutOfBoundsException"));
        }
        PreparedStatement u = c.prepareStatement("UPDATE LT SET B = ?, C = ? WHERE ID = 1");
        u.setBlob(1, b);
        u.setObject(2, cl, Types.CLOB);
        assertEquals(1, u.executeUpdate());

        ResultSet q = c.createStatement().executeQuery("SELECT B, C FROM LT");
        assertTrue(q.next());
        // Written back through setBlob and setObject, the changed LOBs read back with byte 5998
        // unchanged, then the three 9s.
        assertArrayEquals(new byte[] { data(6000)[5997], 9, 9, 9 }, q.getBlob(1).getBytes(5998, 4));
        assertEquals("YZcdefghij", q.getClob(2).getSubString(1, 10));

        ((IDSLob) b).close();
        try
        {
            // After the handle is closed, its reads fail with the closed-socket message.
            b.getBytes(1, 1);
            fail();
        }
        catch (SQLException e)
        {
            assertEquals("java.io.IOException: Socket closed", e.getMessage());
        }
        c.close();
    }
}
