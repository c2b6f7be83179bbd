/*
 * Stand-in IDS Server: the LOB handles of one connection (requests 0xC0-0xCE).
 * A BLOB or CLOB value goes to the client as a handle: the server's copy's id (4 bytes), the
 * length (4 bytes) and a last byte 4, the id's length. Reads, searches and writes work on
 * the copy; the copy reaches the database when the handle comes back as a parameter.
 */
package idsserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

class Lobs
{
    private final IDSServer.Session session;
    /** The copies by id: a byte[] for a BLOB, a StringBuilder for a CLOB. */
    private final Map<Integer, Object> copies = new HashMap<>();
    private int nextId = 1;

    Lobs(IDSServer.Session session)
    {
        this.session = session;
    }

    /** Copies column i of the current row and gives its handle, or null. */
    byte[] handle(ResultSet rs, int i, int type) throws SQLException
    {
        Object copy;
        int length;
        if (type == Types.BLOB)
        {
            byte[] b = rs.getBytes(i);
            copy = b;
            length = b == null ? 0 : b.length;
        }
        else
        {
            String s = rs.getString(i);
            copy = s == null ? null : new StringBuilder(s);
            length = s == null ? 0 : s.length();
        }
        if (copy == null)
            return null;
        copies.put(nextId, copy);
        return ByteBuffer.allocate(9).putInt(nextId++).putInt(length).put((byte) 4).array();
    }

    /** The value a handle stands for: bytes or a string; null for no handle of this server. */
    Object find(byte[] handle)
    {
        if (handle == null || handle.length != 9)
            return null;
        Object copy = copies.get(ByteBuffer.wrap(handle).getInt());
        return copy instanceof StringBuilder ? copy.toString() : copy;
    }

    private Object copy(byte[] handle) throws SQLException
    {
        Object copy = handle == null || handle.length != 9 ? null : copies.get(ByteBuffer.wrap(handle).getInt());
        if (copy == null)
            throw new SQLException("Unknown LOB handle", "HY000");
        return copy;
    }

    private static String text(byte[] b)
    {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    boolean request(int method) throws IOException, SQLException
    {
        byte[] handle = session.readArray();
        if (method == 0xC0)
        {
            copies.remove(ByteBuffer.wrap(handle).getInt());
            session.ok();
            return true;
        }
        Object copy = copy(handle);
        int index = session.readInt();
        String chars = copy instanceof StringBuilder ? copy.toString() : null;
        byte[] bytes = chars == null ? (byte[]) copy : null;
        switch (method)
        {
        case 0xC3:
        case 0xCB:
            int n = session.readInt();
            int from = Math.min(index - 1, chars == null ? bytes.length : chars.length());
            int to = Math.min(from + n, chars == null ? bytes.length : chars.length());
            session.ok();
            if (chars == null)
                session.writeArray(java.util.Arrays.copyOfRange(bytes, from, to));
            else
                session.writeString(chars.substring(from, to));
            return true;
        case 0xC1:
        case 0xC2:
        case 0xC9:
        case 0xCA:
            byte[] what = session.readArray();
            Object pattern = method == 0xC2 || method == 0xCA ? find(what) : what;
            if (pattern == null)
                throw new SQLException("Unknown LOB handle", "HY000");
            String in = chars != null ? chars : text(bytes);
            String p = pattern instanceof String ? (String) pattern : text((byte[]) pattern);
            int at = in.indexOf(p, index - 1);
            session.ok();
            session.writeInt(at < 0 ? -1 : at + 1);
            return true;
        case 0xC6:
        case 0xCE:
            byte[] data = session.readArray();
            int id = ByteBuffer.wrap(handle).getInt();
            if (chars != null)
            {
                StringBuilder sb = (StringBuilder) copy;
                String s = text(data);
                sb.replace(index - 1, Math.min(sb.length(), index - 1 + s.length()), s);
            }
            else
            {
                byte[] b = java.util.Arrays.copyOf(bytes, Math.max(bytes.length, index - 1 + data.length));
                System.arraycopy(data, 0, b, index - 1, data.length);
                copies.put(id, b);
            }
            session.ok();
            return true;
        }
        throw new IOException("Unknown request " + method);
    }
}
