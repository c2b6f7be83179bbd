/*
 * Parses a jdbc:ids URL, merges login keys from Properties into its query, opens the link through
 * the inherited socket code and sends the query as an HTTP-style GET request line. The JDBC calls
 * then become option requests on that link. Auto-commit, read-only and isolation are cached
 * locally once the server call returns, so their getters need no round trip.
 */
package j102.sql;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;

/**
IDSConnection logs in to an IDS Server and owns the link that
its statements and LOBs share.
*
*/

public class IDSConnection extends IDSSocket implements Connection{

	protected String url;
	private boolean autoCommit = true, readOnly;
	private int isolation = TRANSACTION_READ_COMMITTED;

/**
Opens the link named by the URL, jdbc:ids://host:port/path?query,
and logs in with dsn, uid and pwd from the query or from the
properties dsn, user and password. The property or query key
keyclass names the server's key class for a link over SSL.
*
*/
	protected IDSConnection(String url, Properties info) throws SQLException{
		super(8192);
		this.url = url;
		sid = -1;
		String rest = url.substring(11), query = "";
		int i = rest.indexOf('/');
		String host = i < 0 ? rest : rest.substring(0, i);
		String path = i < 0 ? "" : rest.substring(i + 1);
		if((i = path.indexOf('?')) >= 0){
			query = path.substring(i + 1);
			path = path.substring(0, i);
			}
		// Port 80 is used when the host has no colon.
		int port = 80;
		if((i = host.indexOf(':')) >= 0){
			port = Integer.parseInt(host.substring(i + 1));
			host = host.substring(0, i);
			}
		String keyClass = info.getProperty("keyclass");
		String[][] keys = {{"dsn", "dsn"}, {"uid", "user"}, {"pwd", "password"}};
		try{
			for(i = 0; i < keys.length; i++){
				String v = info.getProperty(keys[i][1]);
				// Prefixing & lets the first query key match too; a key already in the URL wins,
				// so with uid=a in the query a user property is not added.
				if(v != null && ("&" + query).indexOf("&" + keys[i][0] + "=") < 0)
					query += (query.length() > 0 ? "&" : "") + keys[i][0] + "=" +
						URLEncoder.encode(v, "UTF-8");
				}
			if((i = ("&" + query).indexOf("&keyclass=")) >= 0){
				// The match index in the &-prefixed query is one place before the key in query, so
				// i+9 is where the value starts; the value runs to the next & and overrides the
				// property.
				keyClass = query.substring(i + 9);
				if(keyClass.indexOf('&') >= 0)
					keyClass = keyClass.substring(0, keyClass.indexOf('&'));
				}
			openSocket(host, port, keyClass);
			send("GET /" + path + "?" + query + " HTTP/1.0\r\n");
			verify(200);
			}
		catch(IOException e){
			// Either failure closes the link before reporting, so a failed login leaves no open
			// socket.
			closeSocket();
			onException(e);
			}
		catch(SQLException e){
			closeSocket();
			throw e;
			}
		}

	public Statement createStatement() throws SQLException{
		return new IDSStatement(this, 0, 0);
		}

	public Statement createStatement(int type, int concurrency) throws SQLException{
		// IDSStatement takes concurrency before type, the reverse of this method's order, and
		// IDSPrepared does the same.
		return new IDSStatement(this, concurrency, type);
		}

	public PreparedStatement prepareStatement(String sql) throws SQLException{
		return new IDSPrepared(sql, this, 0, 0);
		}

	public PreparedStatement prepareStatement(String sql, int type, int concurrency)
		throws SQLException{
		return new IDSPrepared(sql, this, concurrency, type);
		}

	public String nativeSQL(String sql) throws SQLException{
		return option(SQL + NAT, sql, true);
		}

	public void setAutoCommit(boolean on) throws SQLException{
		// The cached flag changes only after the server call returns; on an exception it keeps its
		// old value.
		option(EXEC + TRANS, on ? 1 : 0);
		autoCommit = on;
		}

	public boolean getAutoCommit() throws SQLException{
		return autoCommit;
		}

	public void commit() throws SQLException{
		option(EXEC + COMMT, -1);
		}

	public void rollback() throws SQLException{
		option(EXEC + ROLBK, -1);
		}

	public void close() throws SQLException{
		super.close();
		}

	public boolean isClosed() throws SQLException{
		return closed;
		}

	public DatabaseMetaData getMetaData() throws SQLException{
		return new IDSDBMetaData(this);
		}

	public void setReadOnly(boolean on) throws SQLException{
		option(EXEC + WRITE, on ? 1 : 0);
		readOnly = on;
		}

	public boolean isReadOnly() throws SQLException{
		return readOnly;
		}

	public void setCatalog(String catalog) throws SQLException{
		option(POST + INFO + CAT, catalog, false);
		}

	public String getCatalog() throws SQLException{
		return option(INFO + CAT, null, true);
		}

	public void setTransactionIsolation(int level) throws SQLException{
		option(EXEC + TISOL, level);
		isolation = level;
		}

	public int getTransactionIsolation() throws SQLException{
		return isolation;
		}

	public SQLWarning getWarnings() throws SQLException{
		return getError();
		}

	public void clearWarnings() throws SQLException{
		option(POST + ERROR, -1);
		}
	}
