/*
 * Stand-in IDS Server: LOB handles (requests 0xC0-0xCE).
 */
package idsserver;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

class Lobs
{
    private final IDSServer.Session session;

    Lobs(IDSServer.Session session)
    {
        this.session = session;
    }

    byte[] handle(ResultSet rs, int i, int type) throws SQLException
    {
        return rs.getBytes(i);
    }

    Object find(byte[] handle)
    {
        return null;
    }

    boolean request(int method) throws IOException, SQLException
    {
        throw new IOException("Unknown request " + method);
    }
}
