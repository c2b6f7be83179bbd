/*
 * Tests the JDBC-style driver end to end. One IDSServer in the same JVM serves every test, and
 * each test connects through DriverManager, runs SQL and checks the results, SQL states and error
 * codes. start returns early once server is set, so BatchLobTest can call it too and both classes
 * share one server, port and URL. The data source in the URL reaches the in-memory H2 database
 * that this JVM can open directly as jdbc:h2:mem:test, which lets tests compare the driver's
 * answers with H2's. Tables outlive the connection that created them.
 */
package j102.sql;

import static org.junit.Assert.*;

import idsserver.IDSServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;

public class DriverTest
{
    /**
     * Set once by start and read by every test here and in BatchLobTest.
     */
    static IDSServer server;
    static int port;
    static String url;

    /** One stand-in server for all the driver's tests. */
    @BeforeClass
    public static void start() throws Exception
    {
        if (server != null)
            return;
        server = new IDSServer("test=sa/secret", "other=sa/other");
        // Port 0 lets the system pick a free port; listen returns the one it took, and the URL is
        // built from it.
        port = server.listen(0);
        url = "jdbc:ids://localhost:" + port + "/ids?dsn=test";
        // Loads the driver class before any DriverManager lookup is made.
        Class.forName("j102.sql.IDSDriver");
        // the default encoder comes from the console's encoding: tests set theirs
        IDSDriver.setCharacterEncoder(null);
    }

    /**
     * Opens a connection as the test data source's user; the caller closes it.
     */
    static Connection connect() throws SQLException
    {
        return DriverManager.getConnection(url, "sa", "secret");
    }

    @Test
    public void driverRegistersAndDescribesItsProperties() throws Exception
    {
        try
        {
            // DriverManager finds no driver for a URL of another subprotocol, while the driver's
            // own connect returns null for such a URL instead of throwing.
            DriverManager.getConnection("jdbc:other://localhost/x");
            fail();
        }
        catch (SQLException e)
        {
            assertEquals("No suitable driver", e.getMessage());
        }
        assertNull(IDSDriver.self.connect("jdbc:other://localhost/x", new Properties()));
        assertTrue(IDSDriver.self.acceptsURL(url));
        assertFalse(IDSDriver.self.acceptsURL("jdbc:odbc:x"));

        // Given nothing, the driver lists the properties still needed, with dsn first and
        // required. Once dsn is in the URL and user is in the properties, only password remains.
        DriverPropertyInfo[] all = IDSDriver.self.getPropertyInfo("jdbc:ids://h/x", new Properties());
        assertEquals("dsn", all[0].name);
        assertTrue(all[0].required);
        assertEquals("user", all[1].name);
        assertEquals("password", all[2].name);
        Properties p = new Properties();
        p.put("user", "sa");
        DriverPropertyInfo[] one = IDSDriver.self.getPropertyInfo("jdbc:ids://h/x?dsn=a", p);
        assertEquals(1, one.length);
        assertEquals("password", one[0].name);
    }

    @Test
    public void connectsAndLogsIn() throws Exception
    {
        // Credentials can travel in the URL query as uid and pwd, or arrive in Properties together
        // with dsn when the URL has no query.
        Connection c = DriverManager.getConnection(url + "&uid=sa&pwd=secret");
        assertFalse(c.isClosed());
        c.close();
        assertTrue(c.isClosed());

        Properties p = new Properties();
        p.put("dsn", "other");
        p.put("user", "sa");
        p.put("password", "other");
        c = DriverManager.getConnection("jdbc:ids://localhost:" + port + "/ids", p);
        c.close();
    }

    @Test
    public void loginErrors() throws Exception
    {
        try
        {
            DriverManager.getConnection(url, "sa", "wrong");
            fail();
        }
        catch (SQLException e)
        {
            // Only the start of the wrong-login message is checked.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Wrong user name or password"));
        }
        try
        {
            DriverManager.getConnection("jdbc:ids://localhost:" + port + "/ids?dsn=nosuch", "sa", "x");
            fail();
        }
        catch (SQLException e)
        {
            assertEquals("Unknown data source name: nosuch", e.getMessage());
            // An unknown data source is reported as a connection error: state 08001 with code 404.
            assertEquals("08001", e.getSQLState());
            assertEquals(404, e.getErrorCode());
        }
        try (ServerSocket other = new ServerSocket(0))
        {
            // This thread acts as a server of another protocol: it sends a foreign greeting line
            // and then waits for one byte, so the driver reads that greeting and must reject the
            // host.
            new Thread(() -> {
                try (Socket s = other.accept())
                {
                    s.getOutputStream().write("SSH-2.0-OpenSSH\r\n".getBytes());
                    s.getInputStream().read();
                }
                catch (Exception e) {}
            }).start();
            DriverManager.getConnection("jdbc:ids://localhost:" + other.getLocalPort() + "/?dsn=test");
            fail();
        }
        catch (SQLException e)
        {
            assertEquals("java.io.IOException: Remote host is not an IDS Server", e.getMessage());
        }
    }

    @Test
    public void statementsRunAndReport() throws Exception
    {
        Connection c = connect();
        Statement s = c.createStatement();
        // DDL makes execute return false with an update count of 0; the insert of three rows then
        // reports 3.
        assertFalse(s.execute("CREATE TABLE ST (ID INT PRIMARY KEY, V VARCHAR(10))"));
        assertEquals(0, s.getUpdateCount());
        assertEquals(3, s.executeUpdate("INSERT INTO ST VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
        // For a query, execute returns true and the update count is -1. After getMoreResults finds
        // nothing more, getResultSet gives null and the count stays -1.
        assertTrue(s.execute("SELECT V FROM ST ORDER BY ID"));
        assertEquals(-1, s.getUpdateCount());
        ResultSet rs = s.getResultSet();
        assertTrue(rs.next());
        assertEquals("a", rs.getString(1));
        assertFalse(s.getMoreResults());
        assertNull(s.getResultSet());
        assertEquals(-1, s.getUpdateCount());

        Statement o = c.createStatement();
        // maxRows 2 limits the three-row table to two rows; the other settings only need to be
        // accepted.
        o.setMaxRows(2);
        o.setQueryTimeout(5);
        o.setEscapeProcessing(false);
        o.setCursorName("C1");
        rs = o.executeQuery("SELECT ID FROM ST");
        int n = 0;
        while (rs.next())
            n++;
        assertEquals(2, n);
        // Cancelling an idle statement succeeds and leaves no warnings.
        s.cancel();
        assertNull(s.getWarnings());
        s.clearWarnings();

        try
        {
            s.executeQuery("SELECT * FROM MISSING");
            fail();
        }
        catch (SQLException e)
        {
            // The state, code and message come from the database's own error for a missing table.
            assertEquals("42S02", e.getSQLState());
            assertEquals(42102, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().startsWith("Table \"MISSING\" not found"));
        }
        try
        {
            // executeUpdate refuses SQL that yields a result set, with the driver's
            // ERROR_NOT_UPDATE text.
            s.executeUpdate("SELECT 1");
            fail();
        }
        catch (SQLException e)
        {
            assertEquals(IDSStatement.ERROR_NOT_UPDATE, e.getMessage());
        }
        s.close();
        try
        {
            s.executeQuery("SELECT 1");
            fail();
        }
        catch (SQLException e)
        {
            // After close the statement's link is gone, and the closed-socket IOException shows up
            // in the message.
            assertEquals("java.io.IOException: Socket closed", e.getMessage());
        }
        assertNull(c.getWarnings());
        c.close();
    }

    /**
     * The cross join has 100000 × 100000 = 10^10 rows to count, far more time than the 500 ms
     * before the other thread cancels. The 60-second timeout stops the test if cancel has no
     * effect.
     */
    @Test(timeout = 60000)
    public void cancelEndsARunningQuery() throws Exception
    {
        Connection c = connect();
        Statement s = c.createStatement();
        new Thread(() -> {
            try
            {
                Thread.sleep(500);
                s.cancel();
            }
            catch (Exception e) {}
        }).start();
        try
        {
            s.executeQuery("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) A, SYSTEM_RANGE(1, 100000) B");
            fail();
        }
        catch (SQLException e)
        {
            // 57014 is the state of a cancelled statement, and the same statement must still run a
            // query afterwards.
            assertEquals("57014", e.getSQLState());
        }
        ResultSet rs = s.executeQuery("SELECT 7");
        assertTrue(rs.next());
        assertEquals(7, rs.getInt(1));
        c.close();
    }

    @Test
    public void serverMessagesBecomeChainsAndWarnings() throws Exception
    {
        Connection c = connect();
        // A Connection is also an IDSSocket, whose error method turns a server message into a
        // chain of SQLExceptions.
        IDSSocket sock = (IDSSocket) c;
        // Each line has the form [state] message (code). The first line becomes the returned
        // exception and later lines chain after it in order. A line without that form, like the
        // third, keeps its whole text with code 0.
        SQLException e = sock.error("[42000] Syntax error (102)\n[01004] Data truncated (7)\n[S1000] plain", 500);
        assertEquals("Syntax error", e.getMessage());
        assertEquals("42000", e.getSQLState());
        assertEquals(102, e.getErrorCode());
        SQLException e2 = e.getNextException();
        assertEquals("Data truncated", e2.getMessage());
        assertEquals(7, e2.getErrorCode());
        assertEquals("plain", e2.getNextException().getMessage());
        assertEquals(0, e2.getNextException().getErrorCode());
        assertNull(e2.getNextException().getNextException());

        // This message comes back as an SQLWarning. A non-numeric part in parentheses, such as
        // (x), is not taken as a code and stays in the message.
        SQLWarning w = (SQLWarning) sock.error("[01000] careful (1)\n[01000] again (x)", 0);
        assertEquals("careful", w.getMessage());
        assertEquals("again (x)", w.getNextWarning().getMessage());
        c.close();
    }

    @Test
    public void resultSetValuesAndConversions() throws Exception
    {
        Connection c = connect();
        Statement s = c.createStatement();
        s.executeUpdate("CREATE TABLE VT (ID INT, B BOOLEAN, TI TINYINT, SI SMALLINT, BI BIGINT, R REAL,"
            + " D DOUBLE, N DECIMAL(10,3), V VARCHAR(20), BY VARBINARY(8), DT DATE, TM TIME, TS TIMESTAMP)");
        s.executeUpdate("INSERT INTO VT VALUES (7, TRUE, 12, 300, 9000000000, 1.5, 2.25, 12.345, ' 42 ', X'0102ff',"
            + " DATE '2024-02-29', TIME '13:14:15', TIMESTAMP '2024-02-29 13:14:15.5')");
        s.executeUpdate("INSERT INTO VT (ID) VALUES (8)");
        ResultSet rs = s.executeQuery("SELECT * FROM VT ORDER BY ID");
        assertTrue(rs.next());
        assertEquals(7, rs.getInt("ID"));
        assertTrue(rs.getBoolean(2));
        assertEquals(Boolean.TRUE, rs.getObject("B"));
        assertEquals(12, rs.getByte(3));
        assertEquals(300, rs.getShort("SI"));
        assertEquals(9000000000L, rs.getLong(5));
        assertEquals(Long.valueOf(9000000000L), rs.getObject(5));
        assertEquals(1.5f, rs.getFloat("R"), 0);
        assertEquals(2.25, rs.getDouble(7), 0);
        assertEquals(new BigDecimal("12.345"), rs.getBigDecimal("N"));
        // With scale 2, getBigDecimal turns 12.345 into 12.35, rounding the half up. getInt on the
        // same column drops the fraction and gives 12.
        assertEquals(new BigDecimal("12.35"), rs.getBigDecimal(8, 2));
        assertEquals(12, rs.getInt(8));
        // getInt on the text ' 42 ' trims the spaces and parses 42, while getObject returns the
        // text untouched.
        assertEquals(42, rs.getInt("V"));
        assertEquals(" 42 ", rs.getObject(9));
        assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, rs.getBytes("BY"));
        assertEquals(Date.valueOf("2024-02-29"), rs.getDate(11));
        assertEquals(Time.valueOf("13:14:15"), rs.getTime("TM"));
        assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.5"), rs.getTimestamp(13));
        // Date and timestamp columns convert both ways: getDate on a timestamp keeps the date
        // part, and getTimestamp on a date gives midnight.
        assertEquals(Date.valueOf("2024-02-29"), rs.getDate("TS"));
        assertEquals(Timestamp.valueOf("2024-02-29 00:00:00"), rs.getTimestamp("DT"));
        assertTrue(rs.getObject(13) instanceof Timestamp);
        InputStream a = rs.getAsciiStream("V");
        assertEquals(' ', a.read());
        assertEquals('4', a.read());
        InputStream b = rs.getBinaryStream(10);
        assertEquals(1, b.read());
        assertFalse(rs.wasNull());
        // findColumn ignores the case of the name and counts columns from 1.
        assertEquals(13, rs.findColumn("ts"));
        try
        {
            rs.getInt("NOPE");
            fail();
        }
        catch (SQLException e)
        {
            assertEquals("Column not found: NOPE", e.getMessage());
        }
        try
        {
            rs.getDate("V");
            fail();
        }
        catch (SQLException e)
        {
            // Text that is not a date fails with 22007, the state for a bad datetime format.
            assertEquals("22007", e.getSQLState());
        }

        assertTrue(rs.next());
        // The second row has only ID set. getInt gives 0 and wasNull tells that apart from a real
        // zero; the other getters give false or null.
        assertEquals(0, rs.getInt("SI"));
        assertTrue(rs.wasNull());
        assertFalse(rs.getBoolean(2));
        assertNull(rs.getString("V"));
        assertNull(rs.getObject(8));
        assertNull(rs.getDate(11));
        assertNull(rs.getBytes(10));
        assertFalse(rs.next());
        rs.close();
        c.close();
    }

    @Test
    public void rowsBeyondTheFetchSizeArriveInOrder() throws Exception
    {
        Connection c = connect();
        Statement s = c.createStatement();
        // With a fetch size of 4, the 25 rows need at least seven fetches (six of 4 and one of 1),
        // yet next must still return 1 to 25 in order.
        s.setFetchSize(4);
        ResultSet rs = s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 25)");
        assertEquals(4, rs.getFetchSize());
        for (int i = 1; i <= 25; i++)
        {
            assertTrue(rs.next());
            assertEquals(i, rs.getInt(1));
        }
        assertFalse(rs.next());
        assertTrue(rs.isAfterLast());
        // another statement on the same link while a result set is open
        ResultSet big = c.createStatement().executeQuery("SELECT X FROM SYSTEM_RANGE(1, 100)");
        big.next();
        ResultSet other = c.createStatement().executeQuery("SELECT 'x'");
        assertTrue(other.next());
        assertEquals("x", other.getString(1));
        // big was advanced once before the other query ran, so counting resumes at 1 and reaches
        // 100 only if no row was lost.
        int n = 1;
        while (big.next())
            assertEquals(++n, big.getInt(1));
        assertEquals(100, n);
        c.close();
    }

    @Test
    public void resultSetMetaDataAnswersAsTheDatabase() throws Exception
    {
        Connection c = connect();
        c.createStatement().executeUpdate("CREATE TABLE MT (ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(30) NOT NULL,"
            + " PRICE DECIMAL(8,2), DT DATE)");
        String q = "SELECT ID, NAME, PRICE AS COST, DT FROM MT";
        ResultSetMetaData md = c.createStatement().executeQuery(q).getMetaData();
        // This H2 connection reaches the same in-memory database that holds MT, so H2's metadata
        // for the same query is the expected answer.
        try (java.sql.Connection h2 = java.sql.DriverManager.getConnection("jdbc:h2:mem:test", "sa", "secret"))
        {
            java.sql.ResultSetMetaData h = h2.createStatement().executeQuery(q).getMetaData();
            assertEquals(h.getColumnCount(), md.getColumnCount());
            for (int i = 1; i <= 4; i++)
            {
                // The driver's column name equals H2's label, so the alias COST takes the place of
                // PRICE in both calls.
                assertEquals(h.getColumnLabel(i), md.getColumnName(i));
                assertEquals(h.getColumnLabel(i), md.getColumnLabel(i));
                assertEquals(h.getColumnType(i), md.getColumnType(i));
                assertEquals(h.getColumnTypeName(i), md.getColumnTypeName(i));
                assertEquals(h.getPrecision(i), md.getPrecision(i));
                assertEquals(h.getScale(i), md.getScale(i));
                assertEquals(h.isNullable(i), md.isNullable(i));
                assertEquals(h.getColumnDisplaySize(i), md.getColumnDisplaySize(i));
                assertEquals(h.getTableName(i), md.getTableName(i));
                assertEquals(h.getSchemaName(i), md.getSchemaName(i));
                assertEquals(h.getCatalogName(i), md.getCatalogName(i));
                assertEquals(h.isAutoIncrement(i), md.isAutoIncrement(i));
                assertEquals(h.isCaseSensitive(i), md.isCaseSensitive(i));
                assertEquals(h.isCurrency(i), md.isCurrency(i));
                assertEquals(h.isSigned(i), md.isSigned(i));
                assertEquals(h.isSearchable(i), md.isSearchable(i));
                assertEquals(h.isReadOnly(i), md.isReadOnly(i));
                assertEquals(h.isDefinitelyWritable(i), md.isDefinitelyWritable(i));
                // The driver reports a column as writable only where H2 calls it writable but not
                // definitely writable.
                assertEquals(h.isWritable(i) && !h.isDefinitelyWritable(i), md.isWritable(i));
            }
        }
        // Column classes name Java types, with dates mapped to this package's Date.
        assertEquals("java.lang.Integer", md.getColumnClassName(1));
        assertEquals("java.lang.String", md.getColumnClassName(2));
        assertEquals("java.math.BigDecimal", md.getColumnClassName(3));
        assertEquals("j102.sql.Date", md.getColumnClassName(4));
        c.close();
    }

    @Test
    public void preparedStatementParameters() throws Exception
    {
        Connection c = connect();
        c.createStatement().executeUpdate("CREATE TABLE PT (ID INT, B BOOLEAN, TI TINYINT, SI SMALLINT, BI BIGINT,"
            + " F DOUBLE, D DOUBLE, N DECIMAL(10,2), V VARCHAR(300), BY VARBINARY(300), DT DATE, TM TIME, TS TIMESTAMP)");
        PreparedStatement p = c.prepareStatement("INSERT INTO PT VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        p.setInt(1, 1);
        p.setBoolean(2, true);
        p.setByte(3, (byte) -5);
        p.setShort(4, (short) 1234);
        p.setLong(5, -9000000000L);
        p.setFloat(6, 0.5f);
        p.setDouble(7, 1e-3);
        p.setBigDecimal(8, new BigDecimal("3.14"));
        p.setString(9, "it's");
        p.setBytes(10, new byte[] { 0, -1 });
        p.setDate(11, Date.valueOf("2001-01-01"));
        p.setTime(12, Time.valueOf("01:02:03"));
        p.setTimestamp(13, Timestamp.valueOf("2001-01-01 01:02:03.25"));
        assertEquals(1, p.executeUpdate());

        p.setObject(1, Integer.valueOf(2));
        p.setObject(2, Boolean.FALSE);
        // setObject converts here: the text 7 becomes a TINYINT, and scale 1 rounds 2.345 to 2.3,
        // which the DECIMAL(10,2) column gives back as 2.30.
        p.setObject(3, "7", Types.TINYINT);
        p.setNull(4, Types.SMALLINT);
        p.setObject(5, Long.valueOf(5));
        p.setObject(6, Float.valueOf(2.5f));
        p.setObject(7, Double.valueOf(4.5));
        p.setObject(8, new BigDecimal("2.345"), Types.DECIMAL, 1);
        // new char[300] holds 300 NUL characters, each replaced by z, so the text fills the
        // 300-character column just as the 300 bytes fill BY.
        p.setObject(9, new String(new char[300]).replace('\0', 'z'));
        p.setObject(10, new byte[300]);
        p.setObject(11, Date.valueOf("2002-02-02"));
        p.setObject(12, Time.valueOf("02:03:04"));
        p.setObject(13, Timestamp.valueOf("2002-02-02 02:03:04"));
        assertEquals(1, p.executeUpdate());

        p.setInt(1, 3);
        // clearParameters wipes every value, including the ID just set, so the update fails with
        // 90012, the state for an unset parameter.
        p.clearParameters();
        try
        {
            p.executeUpdate();
            fail();
        }
        catch (SQLException e)
        {
            assertEquals("90012", e.getSQLState());
        }

        PreparedStatement q = c.prepareStatement("SELECT * FROM PT WHERE ID = ?");
        q.setInt(1, 1);
        ResultSet rs = q.executeQuery();
        // The prepared query's metadata lists all 13 columns.
        assertEquals(13, q.getMetaData().getColumnCount());
        assertTrue(rs.next());
        assertTrue(rs.getBoolean("B"));
        assertEquals(-5, rs.getByte("TI"));
        assertEquals(1234, rs.getShort("SI"));
        assertEquals(-9000000000L, rs.getLong("BI"));
        assertEquals(0.5, rs.getDouble("F"), 0);
        assertEquals(1e-3, rs.getDouble("D"), 0);
        assertEquals(new BigDecimal("3.14"), rs.getBigDecimal("N"));
        assertEquals("it's", rs.getString("V"));
        assertArrayEquals(new byte[] { 0, -1 }, rs.getBytes("BY"));
        assertEquals(Timestamp.valueOf("2001-01-01 01:02:03.25"), rs.getTimestamp("TS"));
        q.setInt(1, 2);
        rs = q.executeQuery();
        assertTrue(rs.next());
        assertFalse(rs.getBoolean("B"));
        assertEquals(7, rs.getInt("TI"));
        rs.getShort("SI");
        assertTrue(rs.wasNull());
        assertEquals(new BigDecimal("2.30"), rs.getBigDecimal("N"));
        assertEquals(300, rs.getString("V").length());
        assertEquals(300, rs.getBytes("BY").length);
        assertEquals(Date.valueOf("2002-02-02"), rs.getDate("DT"));
        assertEquals(Time.valueOf("02:03:04"), rs.getTime("TM"));
        try
        {
            // A prepared query is refused by executeUpdate, just as a plain SELECT is.
            q.executeUpdate();
            fail();
        }
        catch (SQLException e)
        {
            assertEquals(IDSStatement.ERROR_NOT_UPDATE, e.getMessage());
        }
        c.close();
    }

    @Test
    public void transactionsAndConnectionState() throws Exception
    {
        Connection c = connect();
        Statement s = c.createStatement();
        s.executeUpdate("CREATE TABLE TX (ID INT)");
        // Autocommit starts on. With it off, rollback drops the insert of 1 and commit keeps 2,
        // and a second connection then sees only that row.
        assertTrue(c.getAutoCommit());
        c.setAutoCommit(false);
        assertFalse(c.getAutoCommit());
        s.executeUpdate("INSERT INTO TX VALUES (1)");
        c.rollback();
        s.executeUpdate("INSERT INTO TX VALUES (2)");
        c.commit();
        Connection other = connect();
        ResultSet rs = other.createStatement().executeQuery("SELECT ID FROM TX");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertFalse(rs.next());
        other.close();
        c.setAutoCommit(true);

        // Isolation level and read-only state read back as set. The catalog is TEST, the name of
        // the H2 database.
        c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
        c.setReadOnly(true);
        assertTrue(c.isReadOnly());
        c.setReadOnly(false);
        assertEquals("TEST", c.getCatalog());
        c.setCatalog("TEST");
        try (java.sql.Connection h2 = java.sql.DriverManager.getConnection("jdbc:h2:mem:test", "sa", "secret"))
        {
            // Escape translation must give the same text as H2's nativeSQL.
            assertEquals(h2.nativeSQL("SELECT {fn ABS(-1)}"), c.nativeSQL("SELECT {fn ABS(-1)}"));
        }
        c.clearWarnings();
        c.close();
    }

    @Test
    public void linkRunsOverSSLWhenTheKeyClassIsNamed() throws Exception
    {
        // listenSSL opens a second port. Naming the key class, either as a property or in the URL
        // query, connects over it, and 40 rows of computed text must arrive intact.
        int sslPort = server.listenSSL(0);
        Properties p = new Properties();
        p.put("user", "sa");
        p.put("password", "secret");
        p.put("keyclass", "idsserver.ServerKey");
        Connection c = DriverManager.getConnection("jdbc:ids://localhost:" + sslPort + "/ids?dsn=test", p);
        ResultSet rs = c.createStatement().executeQuery("SELECT X, 'row ' || X FROM SYSTEM_RANGE(1, 40)");
        for (int i = 1; i <= 40; i++)
        {
            assertTrue(rs.next());
            assertEquals("row " + i, rs.getString(2));
        }
        assertFalse(rs.next());
        c.close();
        c = DriverManager.getConnection("jdbc:ids://localhost:" + sslPort
            + "/ids?dsn=test&keyclass=idsserver.ServerKey&uid=sa&pwd=secret");
        c.close();
    }

    @Test
    public void textCarriesTheCharacterEncoder() throws Exception
    {
        // Text with characters outside ASCII, so a wrong encoder would change it on the way in or
        // out.
        String text = "Grüße, €uro ñ";
        try
        {
            IDSDriver.setCharacterEncoder("UTF-8");
            assertEquals("UTF-8", IDSDriver.getCharacterEncoder());
            Connection c = connect();
            Statement s = c.createStatement();
            s.executeUpdate("CREATE TABLE ENC (ID INT, V VARCHAR(100))");
            // The text travels once inside the SQL literal and once as a parameter, and both
            // copies must read back unchanged.
            s.executeUpdate("INSERT INTO ENC VALUES (1, '" + text + "')");
            PreparedStatement p = c.prepareStatement("INSERT INTO ENC VALUES (2, ?)");
            p.setString(1, text);
            p.executeUpdate();
            ResultSet rs = s.executeQuery("SELECT V FROM ENC ORDER BY ID");
            assertTrue(rs.next());
            assertEquals(text, rs.getString(1));
            assertTrue(rs.next());
            assertEquals(text, rs.getString(1));
            c.close();
        }
        finally
        {
            // Restores null even when an assertion fails, so later tests keep the default encoder.
            IDSDriver.setCharacterEncoder(null);
        }
        // the encoder of one socket
        Connection c = connect();
        // This time only this statement's socket gets UTF-8. Table ENC comes from the first part,
        // so this part relies on that part having run.
        Statement s = c.createStatement();
        ((IDSSocket) s).setCharacterEncoder("UTF-8");
        assertEquals("UTF-8", ((IDSSocket) s).getCharacterEncoder());
        s.executeUpdate("INSERT INTO ENC VALUES (3, '" + text + "')");
        ResultSet rs = s.executeQuery("SELECT V FROM ENC WHERE ID = 3");
        assertTrue(rs.next());
        assertEquals(text, rs.getString(1));
        c.close();
    }
}
