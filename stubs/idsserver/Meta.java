/*
 * Stand-in IDS Server: database metadata (requests 0x60-0x79).
 */
package idsserver;

import java.io.IOException;
import java.sql.SQLException;

class Meta
{
    static boolean request(IDSServer.Session s, int method) throws IOException, SQLException
    {
        throw new IOException("Unknown request " + method);
    }
}
