/*
 * Stand-in for the IDS Server, which can't be had here. It speaks the wire protocol that
 * j102.sql writes and hands the SQL work to H2 databases (in memory) through H2's JDBC driver.
 *
 * Start: java idsserver.IDSServer [--port N] [--ssl-port N] dsn=user/password ...
 * (the README's mvn exec:exec@server command starts it so, in a JVM of its own).
 * Each dsn names an in-memory H2 database made at start with that user and password.
 * It listens on localhost only; --ssl-port serves the same protocol over SSLv3 (the JDK's JSSE)
 * with the key pair in stubs/server.p12, for clients that name idsserver.ServerKey.
 *
 * Login: one line "GET /path?dsn=..&uid=..&pwd=.. HTTP/1.0"; answered "HTTP/1.0 200 OK",
 * "HTTP/1.0 403 reason" (refused login) or "HTTP/1.0 404 Not Found", a blank line and the
 * message as an octet string (unknown dsn).
 *
 * Requests: 0xa5, method; within a statement 0xa5, 0x04, id, method. Replies: 0xa6, code,
 * message; 200 is success, 500 an error whose message is "[STATE] text (code)" lines.
 * A reply goes out once its request's work is done, so a failure is one error reply
 * (none for a request that takes no reply).
 *   0x84 new statement (type, concurrency) -> id      0x80 close statement / connection -> 0
 *   0x01 warnings -> string or null                      0x81 clear warnings
 *   0x20 execute SQL -> result                           0x21 prepare SQL
 *   0x22 nativeSQL -> string                             0x23 cursor name
 *   0x2A one batch entry of SQL -> count                 0x02 next result -> result, or 0
 *   0x94 max rows, 0x96 escape processing, 0x97 query timeout
 *   0x99 cancel the statement's running work (no reply; read while a statement runs)
 *   0x98 set catalog, 0x18 get catalog -> string
 *   0x31 auto-commit, 0x32 rollback, 0x33 commit, 0x34 read-only, 0x35 isolation
 *   0x12 column attributes -> -n, then per column flags, display size, label, table,
 *        schema, catalog, type name
 *   0x45 fetch n rows (n < 0: backwards) -> rows, then -1 when they run out
 *   0x41 move the cursor by n rows (no reply)
 *   0x43 move to row n, 0x44 move by n rows -> position, row count, row or -1
 *   0x9A open / 0x1A close a group of requests (no reply; binds never reply)
 *   0x90 bind a parameter, 0x92 bind a column of the current row, 0x93 clear parameters
 *   0x30 execute the prepared statement -> result; 0x3A one batch entry -> count
 *   0x36 update, 0x37 delete, 0x38 insert the current row -> count
 *   Before a result or count the server may answer 204 with a parameter number: the client
 *   then sends that stream's data as octet strings ended by 0xa7.
 *   0x60|n catalog query n (count, strings) -> result; 0x72-0x75 keyword and function lists;
 *   0x76, 0x77, 0x78 capability flags, limits and strings; 0x79 supportsConvert -> 200 or 404
 *   0xC0 free a LOB handle; 0xC3/0xCB read bytes/characters; 0xC1/0xC2/0xC9/0xCA find;
 *   0xC6/0xCE write bytes/characters.
 * A result is a count, or -n and n column descriptions (name, type, precision, scale, nullable).
 * Values are octet strings: text, ISO-8859-1 bytes of the string; binary columns their bytes;
 * LOB columns a handle.
 */
package idsserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class IDSServer
{
    static final int REQUEST = 0xa5, REPLY = 0xa6, FLUSH_STREAM = 0xa7, NULL = 0xa8, EMPTY = 0xa9;
    static final int OK = 200, ASK_STREAM = 204, FAILED = 500;
    /** Requests that take no reply, not even when their work fails. */
    static final List<Integer> NO_REPLY = List.of(0x41, 0x99, 0x9A, 0x1A, 0x90, 0x92);

    private final Map<String, String> dsns = new ConcurrentHashMap<>();
    /** Keeps each in-memory database open. */
    private final List<Connection> keep = new ArrayList<>();
    private final List<ServerSocket> listeners = new ArrayList<>();

    /** Makes the databases: each argument dsn=user/password. */
    public IDSServer(String... dsnArgs) throws SQLException
    {
        for (String a : dsnArgs)
        {
            int eq = a.indexOf('='), slash = a.indexOf('/', eq);
            String name = a.substring(0, eq);
            String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
            String user = a.substring(eq + 1, slash), password = a.substring(slash + 1);
            keep.add(DriverManager.getConnection(url, user, password));
            dsns.put(name, url);
        }
    }

    /** Listens on a loopback port (0 for any free one); returns the port. */
    public int listen(int port) throws IOException
    {
        return serve(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    }

    /** Listens for SSLv3 links on a loopback port; returns the port. */
    public int listenSSL(int port) throws Exception
    {
        return serve(ServerKey.sslServerSocket(port, "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
            "SSL_RSA_WITH_DES_CBC_SHA", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA"));
    }

    private int serve(ServerSocket ss)
    {
        listeners.add(ss);
        Thread t = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket s = ss.accept();
                    Thread h = new Thread(() -> new Session(s).run());
                    h.setDaemon(true);
                    h.start();
                }
            }
            catch (IOException e) {}
        });
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    public static void main(String[] args) throws Exception
    {
        int port = 8765, sslPort = -1, i = 0;
        for (; i < args.length && args[i].startsWith("--"); i += 2)
        {
            if (args[i].equals("--port"))
                port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--ssl-port"))
                sslPort = Integer.parseInt(args[i + 1]);
        }
        String[] rest = java.util.Arrays.copyOfRange(args, i, args.length);
        IDSServer server = new IDSServer(rest.length > 0 ? rest : new String[] { "test=sa/sa" });
        System.out.println("IDS Server stand-in on localhost:" + server.listen(port));
        if (sslPort >= 0)
            System.out.println("SSL on localhost:" + server.listenSSL(sslPort));
        Thread.currentThread().join();
    }

    /** A bound parameter or column value. */
    static class Param
    {
        int index, type, extra;
        byte[] value;
        boolean stream;
    }

    /** A statement's state: its JDBC statement, result and bindings. */
    static class Stmt
    {
        int type, concurrency;
        Statement st;
        PreparedStatement ps;
        ResultSet rs;
        int pos, count;
        Map<Integer, Integer> status = new HashMap<>();
        List<Param> params = new ArrayList<>();

        Statement statement()
        {
            return ps != null ? ps : st;
        }

        /** H2's type: a forward-only updatable result set is opened scrollable too, so that the
         *  client can put the cursor back on the row it changes. */
        int openType()
        {
            return concurrency == ResultSet.CONCUR_UPDATABLE ?
                Math.max(type, ResultSet.TYPE_SCROLL_INSENSITIVE) : type;
        }

        boolean scrollable()
        {
            return openType() != ResultSet.TYPE_FORWARD_ONLY;
        }
    }

    class Session implements Runnable
    {
        final Socket socket;
        InputStream in;
        /** The reply being written; flush() sends it, reset() drops it for an error reply. */
        ByteArrayOutputStream out;
        Connection conn;
        final Map<Integer, Stmt> stmts = new HashMap<>();
        int nextId = 1;
        final Lobs lobs = new Lobs(this);

        Session(Socket socket)
        {
            this.socket = socket;
        }

        public void run()
        {
            try
            {
                in = new BufferedInputStream(socket.getInputStream());
                OutputStream link = new BufferedOutputStream(socket.getOutputStream());
                out = new ByteArrayOutputStream()
                {
                    public void flush() throws IOException
                    {
                        writeTo(link);
                        reset();
                        link.flush();
                    }
                };
                boolean open = login();
                out.flush();
                while (open && serve())
                    out.flush();
                out.flush();
            }
            catch (IOException e) {}
            finally
            {
                try
                {
                    if (conn != null)
                        conn.close();
                    socket.close();
                }
                catch (Exception e) {}
            }
        }

        // ---------------------------------------------------------------- wire

        int read() throws IOException
        {
            int b = in.read();
            if (b < 0)
                throw new EOFException();
            return b;
        }

        int read(int n) throws IOException
        {
            int r = 0;
            while (n-- > 0)
                r = (r << 8) | read();
            return r;
        }

        int peek() throws IOException
        {
            in.mark(1);
            int b = read();
            in.reset();
            return b;
        }

        int readInt() throws IOException
        {
            int i = read();
            if (i <= 0x7f)
                return i;
            if (i >= 0xc0)
                return i | 0xffffffc0;
            if ((i & 0xe0) == 0x80 && (i & 0x0f) <= 4)
            {
                int j = read(i & 0x0f);
                return (i & 0x10) == 0 ? j : -j;
            }
            throw new IOException("Bad data");
        }

        byte[] readArray() throws IOException
        {
            int i = read();
            if (i == 0xa0 || i == EMPTY)
                return new byte[0];
            if (i == NULL)
                return null;
            if (i < 0xa1 || i > 0xa4)
                throw new IOException("Bad data");
            byte[] b = new byte[read(i & 7)];
            for (int n = 0, k; n < b.length; n += k)
                if ((k = in.read(b, n, b.length - n)) < 0)
                    throw new EOFException();
            return b;
        }

        String readString() throws IOException
        {
            byte[] b = readArray();
            return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
        }

        String readLine() throws IOException
        {
            StringBuilder s = new StringBuilder();
            for (int c; (c = read()) != '\n'; )
                if (c != '\r')
                    s.append((char) c);
            return s.toString();
        }

        void write(int value, int bytes) throws IOException
        {
            while (bytes-- > 0)
                out.write(value >> (bytes * 8));
        }

        void writeObj(int type, int n) throws IOException
        {
            int bytes = 1;
            while (bytes < 4 && (n >>> (bytes * 8)) != 0)
                bytes++;
            out.write(type + bytes);
            write(n, bytes);
        }

        void writeInt(int i) throws IOException
        {
            if (i >= -0x40 && i <= 0x7f)
                out.write(i & 0xff);
            else if (i > 0)
                writeObj(0x80, i);
            else
                writeObj(0x90, -i);
        }

        void writeArray(byte[] b) throws IOException
        {
            if (b == null)
                out.write(NULL);
            else if (b.length == 0)
                out.write(EMPTY);
            else
            {
                writeObj(0xa0, b.length);
                out.write(b);
            }
        }

        void writeString(String s) throws IOException
        {
            writeArray(s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1));
        }

        void reply(int code, String message) throws IOException
        {
            out.write(REPLY);
            writeInt(code);
            writeString(message);
        }

        void ok() throws IOException
        {
            reply(OK, null);
        }

        // ---------------------------------------------------------------- login

        boolean login() throws IOException
        {
            String line = readLine();
            if (!line.startsWith("GET "))
                return false;
            String target = line.substring(4, line.lastIndexOf(' '));
            Map<String, String> q = new HashMap<>();
            int i = target.indexOf('?');
            if (i >= 0)
            {
                for (String kv : target.substring(i + 1).split("&"))
                {
                    int eq = kv.indexOf('=');
                    if (eq > 0)
                        q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
            String url = q.get("dsn") == null ? null : dsns.get(q.get("dsn"));
            if (url == null)
            {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                writeString("[08001] Unknown data source name: " + q.get("dsn") + " (404)");
                return false;
            }
            try
            {
                conn = DriverManager.getConnection(url, q.get("uid"), q.get("pwd"));
            }
            catch (SQLException e)
            {
                out.write(("HTTP/1.0 403 " + e.getMessage() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return false;
            }
            out.write("HTTP/1.0 200 OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return true;
        }

        // ---------------------------------------------------------------- requests

        /** Serves one request; false once the connection is closed. */
        boolean serve() throws IOException
        {
            int sid = -1, method;
            if (read() != REQUEST)
                throw new IOException("Not a request");
            if ((method = read()) == 0x04)
            {
                sid = readInt();
                method = read();
            }
            Stmt s = stmts.get(sid);
            try
            {
                return request(sid, s, method);
            }
            catch (SQLException | RuntimeException e)
            {
                out.reset();
                if (!NO_REPLY.contains(method))
                    reply(FAILED, errorText(e instanceof SQLException ? (SQLException) e :
                        new SQLException(e.toString(), "HY000")));
                return true;
            }
        }

        /** Does a statement's work in a thread of its own while reading the link, so that a
         *  cancel (0x99) reaches it; gives the work's result. */
        <T> T run(Callable<T> work) throws IOException, SQLException
        {
            FutureTask<T> task = new FutureTask<>(work);
            new Thread(task).start();
            boolean watch = true;
            while (true)
            {
                try
                {
                    return task.get(watch ? 20 : Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                }
                catch (TimeoutException e)
                {
                    if (waiting())
                        watch = takeCancel();
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException();
                }
                catch (ExecutionException e)
                {
                    Throwable c = e.getCause();
                    throw c instanceof SQLException ? (SQLException) c : new SQLException(c.toString(), "HY000");
                }
            }
        }

        /** Whether a request waits on the link; looks without blocking for long (available()
         *  does not see what an SSL link has yet to decrypt). */
        boolean waiting() throws IOException
        {
            socket.setSoTimeout(1);
            try
            {
                peek();
                return true;
            }
            catch (SocketTimeoutException e)
            {
                return false;
            }
            finally
            {
                socket.setSoTimeout(0);
            }
        }

        /** Takes a cancel request from the link and cancels its statement; false, leaving them
         *  unread, for the bytes of any other request. */
        boolean takeCancel() throws IOException, SQLException
        {
            in.mark(16);
            int sid = -1, method = read() == REQUEST ? read() : -1;
            if (method == 0x04)
            {
                sid = readInt();
                method = read();
            }
            if (method != 0x99)
            {
                in.reset();
                return false;
            }
            cancel(stmts.get(sid));
            return true;
        }

        void cancel(Stmt s) throws SQLException
        {
            if (s != null)
                s.statement().cancel();
        }

        boolean request(int sid, Stmt s, int method) throws IOException, SQLException
        {
            switch (method)
            {
            case 0x84:
                Stmt made = new Stmt();
                made.type = readInt();
                made.concurrency = readInt();
                made.st = conn.createStatement(made.openType(), made.concurrency);
                stmts.put(nextId, made);
                ok();
                writeInt(nextId++);
                return true;
            case 0x80:
                reply(0, null);
                if (s == null)
                    return false;
                closeResult(s);
                if (s.ps != null)
                    s.ps.close();
                s.st.close();
                stmts.remove(sid);
                return true;
            case 0x01:
                ok();
                SQLWarning w = s == null ? conn.getWarnings() : s.statement().getWarnings();
                writeString(w == null ? null : errorText(w));
                return true;
            case 0x81:
                if (s == null)
                    conn.clearWarnings();
                else
                    s.statement().clearWarnings();
                ok();
                return true;
            case 0x20:
                closeResult(s);
                String query = readString();
                run(() -> s.st.execute(query));
                ok();
                result(s);
                return true;
            case 0x21:
                s.ps = conn.prepareStatement(readString(), s.openType(), s.concurrency);
                ok();
                return true;
            case 0x22:
                String sql = readString();
                ok();
                writeString(conn.nativeSQL(sql));
                return true;
            case 0x23:
                s.statement().setCursorName(readString());
                ok();
                return true;
            case 0x2A:
                String entry = readString();
                int n = run(() -> s.st.executeUpdate(entry));
                ok();
                writeInt(n);
                return true;
            case 0x02:
                closeResult(s);
                if (s.statement().getMoreResults() || s.statement().getUpdateCount() != -1)
                {
                    ok();
                    result(s);
                }
                else
                    reply(0, null);
                return true;
            case 0x94:
                s.statement().setMaxRows(readInt());
                ok();
                return true;
            case 0x96:
                s.statement().setEscapeProcessing(readInt() != 0);
                ok();
                return true;
            case 0x97:
                s.statement().setQueryTimeout(readInt());
                ok();
                return true;
            case 0x99:
                cancel(s);
                return true;
            case 0x98:
                conn.setCatalog(readString());
                ok();
                return true;
            case 0x18:
                ok();
                writeString(conn.getCatalog());
                return true;
            case 0x31:
                conn.setAutoCommit(readInt() != 0);
                ok();
                return true;
            case 0x32:
                conn.rollback();
                ok();
                return true;
            case 0x33:
                conn.commit();
                ok();
                return true;
            case 0x34:
                conn.setReadOnly(readInt() != 0);
                ok();
                return true;
            case 0x35:
                conn.setTransactionIsolation(readInt());
                ok();
                return true;
            case 0x12:
                readInt();
                attributes(s);
                return true;
            case 0x45:
                n = readInt();
                ok();
                rows(s, n);
                return true;
            case 0x41:
                moveTo(s, (long) s.pos + readInt());
                return true;
            case 0x43:
            case 0x44:
                n = readInt();
                long target = method == 0x44 ? (long) s.pos + n :
                    n >= 0 ? n : (long) s.count + 1 + n;
                moveTo(s, target);
                ok();
                writeInt(s.pos);
                writeInt(s.count);
                if (s.pos >= 1 && s.pos <= s.count)
                    row(s);
                else
                    writeInt(-1);
                return true;
            case 0x9A:
            case 0x1A:
                return true;
            case 0x90:
            case 0x92:
                bind(s);
                return true;
            case 0x93:
                s.params.clear();
                if (s.ps != null)
                    s.ps.clearParameters();
                ok();
                return true;
            case 0x30:
                closeResult(s);
                setParams(s);
                run(() -> s.ps.execute());
                ok();
                result(s);
                return true;
            case 0x3A:
                setParams(s);
                n = run(() -> s.ps.executeUpdate());
                ok();
                writeInt(n);
                return true;
            case 0x36:
            case 0x37:
            case 0x38:
                changeRow(s, method & 0x0f);
                ok();
                writeInt(1);
                return true;
            }
            if (method >= 0x60 && method <= 0x79)
                return Meta.request(this, s, method);
            if (method >= 0xC0 && method <= 0xCE)
                return lobs.request(method);
            throw new IOException("Unknown request " + method);
        }

        String errorText(SQLException e)
        {
            StringBuilder b = new StringBuilder();
            for (; e != null; e = e.getNextException())
            {
                if (b.length() > 0)
                    b.append('\n');
                b.append('[').append(e.getSQLState()).append("] ")
                 .append(e.getMessage().replace("\n[", "\n (")).append(" (").append(e.getErrorCode()).append(')');
            }
            return b.toString();
        }

        // ---------------------------------------------------------------- results

        void closeResult(Stmt s) throws SQLException
        {
            if (s.rs != null)
                s.rs.close();
            s.rs = null;
            s.status.clear();
        }

        /** Sends the statement's current result: a count, or a result set's description. */
        void result(Stmt s) throws IOException, SQLException
        {
            Statement st = s.statement();
            ResultSet rs = st.getResultSet();
            if (rs == null)
            {
                writeInt(st.getUpdateCount());
                return;
            }
            describe(s, rs);
        }

        void describe(Stmt s, ResultSet rs) throws IOException, SQLException
        {
            s.rs = rs;
            s.pos = 0;
            if (s.scrollable())
            {
                rs.last();
                s.count = rs.getRow();
                rs.beforeFirst();
            }
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            writeInt(-n);
            for (int i = 1; i <= n; i++)
            {
                writeString(md.getColumnLabel(i));
                writeInt(type(md.getColumnType(i)));
                writeInt(md.getPrecision(i));
                writeInt(md.getScale(i));
                writeInt(md.isNullable(i));
            }
        }

        /** The JDBC 2.0 type for H2's. */
        int type(int t)
        {
            switch (t)
            {
            case Types.BOOLEAN: return Types.BIT;
            case Types.NCHAR: return Types.CHAR;
            case Types.NVARCHAR: return Types.VARCHAR;
            case Types.LONGNVARCHAR: return Types.LONGVARCHAR;
            case Types.NCLOB: return Types.CLOB;
            case Types.TIME_WITH_TIMEZONE: return Types.TIME;
            case Types.TIMESTAMP_WITH_TIMEZONE: return Types.TIMESTAMP;
            }
            return t;
        }

        void attributes(Stmt s) throws IOException, SQLException
        {
            ResultSetMetaData md = s.rs.getMetaData();
            int n = md.getColumnCount();
            ok();
            writeInt(-n);
            for (int i = 1; i <= n; i++)
            {
                int write = md.isDefinitelyWritable(i) ? 1 : md.isWritable(i) ? 2 : 0;
                write((md.isAutoIncrement(i) ? 1 : 0) | (md.isCaseSensitive(i) ? 2 : 0)
                      | (md.isCurrency(i) ? 4 : 0) | (md.isSigned(i) ? 8 : 0)
                      | (md.isSearchable(i) ? 0x30 : 0) | write << 6, 4);
                write(md.getColumnDisplaySize(i), 4);
                writeString(md.getColumnLabel(i));
                writeString(md.getTableName(i));
                writeString(md.getSchemaName(i));
                writeString(md.getCatalogName(i));
                writeString(md.getColumnTypeName(i));
            }
        }

        /** Moves a scrollable cursor to a row, 0 before the first, count + 1 after the last. */
        void moveTo(Stmt s, long target) throws SQLException
        {
            int p = (int) Math.max(0, Math.min(s.count + 1, target));
            if (p >= 1 && p <= s.count)
                s.rs.absolute(p);
            else if (p == 0)
                s.rs.beforeFirst();
            else
                s.rs.afterLast();
            s.pos = p;
        }

        void rows(Stmt s, int n) throws IOException, SQLException
        {
            int step = n < 0 ? -1 : 1;
            for (int i = Math.abs(n); i > 0; i--)
            {
                boolean more;
                if (s.scrollable())
                {
                    more = s.pos + step >= 1 && s.pos + step <= s.count;
                    moveTo(s, more ? s.pos + step : step < 0 ? 0 : s.count + 1);
                }
                else
                    more = s.rs != null && s.rs.next();
                if (!more)
                {
                    writeInt(-1);
                    return;
                }
                row(s);
            }
        }

        void row(Stmt s) throws IOException, SQLException
        {
            ResultSet rs = s.rs;
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            Integer status = s.status.get(s.pos);
            if (status != null && s.scrollable())
            {
                writeInt(n + 1);
                writeInt(status);
            }
            else
                writeInt(n);
            for (int i = 1; i <= n; i++)
                writeArray(value(rs, i, type(md.getColumnType(i))));
        }

        byte[] value(ResultSet rs, int i, int type) throws SQLException
        {
            String v;
            switch (type)
            {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return rs.getBytes(i);
            case Types.BLOB:
            case Types.CLOB:
                return lobs.handle(rs, i, type);
            case Types.BIT:
                boolean b = rs.getBoolean(i);
                v = rs.wasNull() ? null : b ? "1" : "0";
                break;
            case Types.DATE:
                v = String.valueOf(rs.getDate(i));
                break;
            case Types.TIME:
                v = String.valueOf(rs.getTime(i));
                break;
            case Types.TIMESTAMP:
                v = String.valueOf(rs.getTimestamp(i));
                break;
            default:
                v = rs.getString(i);
            }
            return rs.wasNull() ? null : v.getBytes(StandardCharsets.ISO_8859_1);
        }

        // ---------------------------------------------------------------- parameters

        void bind(Stmt s) throws IOException
        {
            Param p = new Param();
            p.index = readInt();
            p.type = readInt();
            if (p.index < 0)
            {
                p.index = -p.index;
                p.extra = readInt();
            }
            // a stream's data comes later, when asked for: the next request follows at once
            if (peek() == REQUEST)
                p.stream = true;
            else
                p.value = readArray();
            s.params.add(p);
        }

        /** Reads a stream's data, octet strings up to FLUSH_STREAM. */
        byte[] streamData() throws IOException
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true)
            {
                int c = peek();
                if (c == FLUSH_STREAM)
                {
                    read();
                    return b.toByteArray();
                }
                if (c == REQUEST)
                {
                    // the end of a group (0x1A) may come before the data
                    read();
                    if (read() == 0x04)
                    {
                        readInt();
                        read();
                    }
                    continue;
                }
                b.write(readArray());
            }
        }

        /** Asks for the data of the bound streams. */
        void askStreams(Stmt s) throws IOException
        {
            for (Param p : s.params)
            {
                if (p.stream)
                {
                    reply(ASK_STREAM, null);
                    writeInt(p.index);
                    out.flush();
                    p.value = streamData();
                    p.stream = false;
                }
            }
        }

        /** Asks for the streams of the bound parameters, then sets them all. */
        void setParams(Stmt s) throws IOException, SQLException
        {
            askStreams(s);
            for (Param p : s.params)
                setParam(s.ps, p);
            s.params.clear();
        }

        void setParam(PreparedStatement ps, Param p) throws SQLException
        {
            Object v = object(p);
            if (v == null)
                ps.setNull(p.index, p.type);
            else
                ps.setObject(p.index, v);
        }

        Object object(Param p) throws SQLException
        {
            if (p.value == null)
                return null;
            switch (p.type)
            {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return p.value;
            case Types.BLOB:
            case Types.CLOB:
                Object lob = lobs.find(p.value);
                if (lob != null)
                    return lob;
                if (p.type == Types.BLOB)
                    return p.value;
            }
            String v = new String(p.value, StandardCharsets.ISO_8859_1);
            if (p.type == Types.BIT)
                return !v.equals("0") && !v.equalsIgnoreCase("false");
            if ((p.type == Types.DECIMAL || p.type == Types.NUMERIC) && p.extra != 0)
                return new BigDecimal(v).setScale(p.extra, BigDecimal.ROUND_HALF_UP);
            return v;
        }

        /** Updates (6), deletes (7) or inserts (8) the current row with the bound columns. */
        void changeRow(Stmt s, int style) throws IOException, SQLException
        {
            ResultSet rs = s.rs;
            askStreams(s);
            if (style == 8)
                rs.moveToInsertRow();
            for (Param p : s.params)
            {
                Object v = object(p);
                if (v == null)
                    rs.updateNull(p.index);
                else
                    rs.updateObject(p.index, v);
            }
            s.params.clear();
            if (style == 6)
                rs.updateRow();
            else if (style == 7)
                rs.deleteRow();
            else
            {
                rs.insertRow();
                rs.moveToCurrentRow();
            }
            if (style != 8)
                s.status.put(s.pos, style);
        }
    }
}
