package j102.sql;

import java.io.IOException;
import java.util.Vector;

/**
IDSStatement runs SQL on the server under a session id of its
own, over the link of its connection.
*
*/

public class IDSStatement extends IDSSocket implements Statement{

	protected IDSConnection conn;
	protected Vector batch = new Vector();
	protected IDSResultSet resultSet;
	protected int updateCount = -1;
	protected int rsType, rsConcur;
	protected int rsHint = ResultSet.FETCH_FORWARD;
	protected int cacheSize = 32;
	private int maxRows, timeout;

	protected static final String ERROR_NOT_QUERY = "No result set";
	protected static final String ERROR_NOT_UPDATE = "Statement returned a result set";

/**
Asks the server for a statement of the given kind and takes
its id as the session id.
*
@param concurrency the result set concurrency, 0 for read only
@param type the result set type in the low ten bits, 0 for
forward only; 0x400 marks a prepared statement
*
*/
	protected IDSStatement(IDSConnection conn, int concurrency, int type) throws SQLException{
		super(conn, 4096, true);
		this.conn = conn;
		rsType = (type & 0x3ff) != 0 ? type & 0x3ff : ResultSet.TYPE_FORWARD_ONLY;
		rsConcur = concurrency != 0 ? concurrency : ResultSet.CONCUR_READ_ONLY;
		try{
			synchronized(lock){
				request(POST + SID);
				sendInt(rsType);
				sendInt(rsConcur);
				verify(200);
				sid = readInt();
				}
			}
		catch(IOException e){
			onException(e);
			}
		}

/**
Works on the session of an existing statement.
*
*/
	protected IDSStatement(IDSStatement stmt, int flags) throws SQLException{
		super(stmt, 4096, true);
		conn = stmt.conn;
		rsType = stmt.rsType;
		rsConcur = stmt.rsConcur;
		}

	protected int getCacheSize(){
		return cacheSize;
		}

	protected int getColumnCount(){
		return -updateCount;
		}

	private void closeResults() throws SQLException{
		if(resultSet != null) resultSet.close();
		resultSet = null;
		updateCount = -1;
		}

/**
Sends SQL to be run at once (mode QUERY) or prepared (PREP),
and reads what a run gives.
*
*/
	protected void submit(String sql, int mode) throws SQLException{
		try{
			closeResults();
			request(SQL + mode);
			sendContent(sql);
			verify(200);
			if(mode != PREP) readResult();
			}
		catch(IOException e){
			onException(e);
			}
		}

	private void readResult() throws IOException, SQLException{
		if((updateCount = readInt()) < 0) resultSet = new IDSResultSet(this);
		}

/**
Reads the replies to n batch entries into r from k on, and
chains their errors onto e.
*
@return 0, or the count of entries from the one whose reply
asks for stream data
*
*/
	protected int verify(int[] r, int k, int n, SQLException e) throws IOException{
		for(int j = 0; j < n; j++){
			try{
				if(!verify(0xCC)) return n - j;
				r[k + j] = readInt();
				}
			catch(SQLException x){
				r[k + j] = -3;
				e.setNextException(x);
				}
			}
		return 0;
		}

//////////////////////////// interface Statement ///////////////////

	public ResultSet executeQuery(String sql) throws SQLException{
		if(!execute(sql)) throw new SQLException(ERROR_NOT_QUERY);
		return resultSet;
		}

	public int executeUpdate(String sql) throws SQLException{
		if(execute(sql)) throw new SQLException(ERROR_NOT_UPDATE);
		return updateCount;
		}

	public boolean execute(String sql) throws SQLException{
		synchronized(lock){
			submit(sql, QUERY);
			}
		return updateCount < 0;
		}

	public ResultSet getResultSet() throws SQLException{
		return resultSet;
		}

	public int getUpdateCount() throws SQLException{
		return resultSet == null ? updateCount : -1;
		}

	public boolean getMoreResults() throws SQLException{
		try{
			synchronized(lock){
				closeResults();
				request(MORE);
				if(verify(0)) readResult();
				}
			}
		catch(IOException e){
			onException(e);
			}
		return resultSet != null;
		}

	public SQLWarning getWarnings() throws SQLException{
		return getError();
		}

	public void clearWarnings() throws SQLException{
		option(POST + ERROR, -1);
		}

	public void setMaxRows(int max) throws SQLException{
		option(POST + INFO + MAX, max);
		maxRows = max;
		}

	public int getMaxRows() throws SQLException{
		return maxRows;
		}

	public void setQueryTimeout(int seconds) throws SQLException{
		option(POST + INFO + QTO, seconds);
		timeout = seconds;
		}

	public int getQueryTimeout() throws SQLException{
		return timeout;
		}

	public void setEscapeProcessing(boolean on) throws SQLException{
		option(POST + INFO + ESC, on ? 1 : 0);
		}

	public void setCursorName(String name) throws SQLException{
		option(SQL + CSR, name, false);
		}

/**
Sends the cancel request without the lock, which a running call
holds: that call reads the server's answer, so none is read here.
*
*/
	public void cancel() throws SQLException{
		try{
			request(POST + INFO + CANCL);
			flushOutput();
			}
		catch(IOException e){
			onException(e);
			}
		}

	public void setFetchDirection(int direction) throws SQLException{
		rsHint = direction;
		}

	public int getFetchDirection() throws SQLException{
		return rsHint;
		}

	public void setFetchSize(int rows) throws SQLException{
		if(rows > 0) cacheSize = rows;
		}

	public int getFetchSize() throws SQLException{
		return cacheSize;
		}

	public int getResultSetType() throws SQLException{
		return rsType;
		}

	public int getResultSetConcurrency() throws SQLException{
		return rsConcur;
		}

	public Connection getConnection() throws SQLException{
		return conn;
		}

	public void addBatch(String sql) throws SQLException{
		batch.addElement(sql);
		}

	public void clearBatch() throws SQLException{
		batch.removeAllElements();
		}

	public int[] executeBatch() throws SQLException{
		SQLException e = new SQLException();
		int n = batch.size();
		int[] r = new int[n];
		try{
			synchronized(lock){
				closeResults();
				request(0x9A); // SC_STEXNEXT
				for(int i = 0; i < n; i++){
					request(SQL + BATCH);
					sendContent((String)batch.elementAt(i));
					}
				request(0x1A); // SC_COMNEXT
				verify(r, 0, n, e);
				}
			}
		catch(IOException ex){
			onException(ex);
			}
		finally{
			clearBatch();
			}
		if((e = e.getNextException()) != null) throw e;
		return r;
		}

	public void close() throws SQLException{
		closeResults();
		super.close();
		}
	}
