/*
 * Gives cursor access to a query's reply. The constructor reads the column descriptions and starts
 * an IDSRSCache, and every cursor call goes through move(), which asks the cache first and, for
 * scrollable results, falls back to a FETCH request under the statement's lock. Each column holds
 * the current row as raw bytes, decoded to text once by getString and parsed from that text by the
 * typed getters. Row changes bind values on a lazily made IDSPrepared, copy them into the visible
 * row and keep a snapshot for cancelRowUpdates or moveToCurrentRow; change() sends them.
 */
package j102.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

/**
IDSResultSet reads the rows of a statement's result set through
its IDSRSCache, moves on the server when a scrollable result set
leaves the cache, and changes rows through an IDSPrepared bound
to the statement.
*
*/

public class IDSResultSet implements ResultSet{

	/**
	 * Supplies the column descriptions and rows, and also the lock, encoder, fetch settings and
	 * the statement behind the IDSPrepared used for changes.
	 */
	protected IDSStatement stmt;
	/**
	 * Indexed by column number, so slot 0 stays empty and the length is one more than the column
	 * count; a null statement leaves only that empty slot.
	 */
	protected IDSColumn[] columns;
	protected IDSRSCache cache;
	/**
	 * One-based position of the current row; 0 when the cursor is on no row, whether before the
	 * first or after the last.
	 */
	protected int currentRow;
	/**
	 * 0 for an unchanged row, else the status the server sent with the row or the UPD, DEL or INS
	 * style of the last change sent by change().
	 */
	protected int rowStat;
	protected boolean dbmq;
	/**
	 * Stays -1 until a server fetch in move() reports the count, so until then isLast never holds
	 * and isBeforeFirst treats the count as non-zero.
	 */
	private int rowCount = -1;
	/**
	 * afterLast tells past-the-end from before-first when currentRow is 0; wasNull is set by each
	 * column() call; onInsert holds from moveToInsertRow until moveToCurrentRow or a move.
	 */
	private boolean afterLast, wasNull, onInsert;
	private IDSRSMetaData meta;
	private IDSPrepared updater;
	/**
	 * Bytes of the row as they were before the first update call on it; null when no change is
	 * pending, which makes the next update call take a new snapshot.
	 */
	private byte[][] saved;
	private int savedStat;

/**
Reads the column descriptions that follow the negative count
of the statement's reply and starts the cache. A null statement
gives an empty result set.
*
*/
	protected IDSResultSet(IDSStatement stmt) throws SQLException{
		// With no statement there are no columns and no cache, so every move returns false.
		this.stmt = stmt;
		if(stmt == null){
			columns = new IDSColumn[1];
			return;
			}
		// The statement returns the negated update count, so a reply count of -3 gives three
		// columns.
		int n = stmt.getColumnCount();
		columns = new IDSColumn[n + 1];
		try{
			// Each description is read as five values in this order: name, SQL type, size, scale
			// and nullability.
			for(int i = 1; i <= n; i++){
				IDSColumn c = columns[i] = new IDSColumn();
				c.szColName = stmt.readString();
				c.fSqlType = stmt.readInt();
				c.cbColDef = stmt.readInt();
				c.ibScale = stmt.readInt();
				c.fNullable = stmt.readInt();
				}
			}
		catch(IOException e){
			stmt.onException(e);
			}
		cache = new IDSRSCache(this);
		cache.setDaemon(true);
		cache.start();
		}

	/**
	 * Any type other than TYPE_FORWARD_ONLY counts as scrollable, which decides whether move() may
	 * reposition on the server when the cache cannot serve a row.
	 */
	private boolean scrollable(){
		return stmt.rsType != TYPE_FORWARD_ONLY;
		}

/**
Moves by dist rows (req REL) or to row dist (req ABS), from the
cache when it holds the row, else on the server.
*
*/
	private boolean move(int req, int dist) throws SQLException{
		// A closed or empty result set has no cache, so no move can succeed.
		if(cache == null) return false;
		// Pending changes are dropped before moving: leaving the insert row restores the saved
		// current row, otherwise bound values are cleared and the row's old bytes put back.
		if(onInsert) moveToCurrentRow();
		else cancelRowUpdates();
		int n;
		try{
			n = cache.fetch(this, req, dist);
			if(n > 0){
				// The position is derived, not read: ABS with a positive dist is that row, a
				// non-positive dist counts back from the end, and REL adds dist to the current row
				// or to rowCount + 1 after the last. With rowCount 10, absolute(-1) gives 10 and
				// previous() from after last gives 11 - 1 = 10.
				currentRow = req == IDSSocket.ABS ?
					(dist > 0 ? dist : rowCount + 1 + dist) :
					(afterLast ? rowCount + 1 : currentRow) + dist;
				afterLast = false;
				return true;
				}
			// A forward-only result set never asks the server to reposition, so a cache miss means
			// its rows are used up.
			if(!scrollable()){
				afterLast = true;
				currentRow = 0;
				return false;
				}
			// With n of 0 the cache is asked again with a zero move and no result set, and that
			// answer sets the offset below.
			if(n == 0) n = cache.fetch(null, IDSSocket.REL, 0);
			}
		catch(SQLException e){
			throw e;
			}
		catch(Exception e){
			stmt.onException(e);
			return false;
			}
		// the server's cursor stands k rows past the current row
		int k = (n & 1) == 0 ? -(n >> 1) : n + 1 >> 1;
		boolean row = false;
		try{
			// The request and its whole reply are handled under the statement's lock so no other
			// call on the same link interleaves its bytes.
			synchronized(stmt.lock){
				stmt.request(IDSSocket.FETCH + req);
				// For REL the distance is counted from where the server's cursor stands: even n
				// gives k = -(n/2), odd n gives (n+1)/2, so n = -4 gives k = 2 and next() sends 1
				// - 2 = -1.
				stmt.sendInt(req == IDSSocket.ABS ? dist : dist - k);
				stmt.verify(200);
				// The reply gives the new position and the row count, then the row itself or a
				// negative count when there is none.
				currentRow = stmt.readInt();
				rowCount = stmt.readInt();
				row = readRow();
				}
			}
		catch(IOException e){
			stmt.onException(e);
			}
		// Without a row, a positive position is taken as past the end and zero as before the
		// first; either way currentRow becomes 0.
		afterLast = !row && currentRow > 0;
		if(!row) currentRow = 0;
		cache.flush(this, false);
		return row;
		}

/**
Reads one row as the server sends it: a count of values, one
more than the columns when the row status leads; a negative
count for no row.
*
*/
	private boolean readRow() throws IOException{
		int j = stmt.readInt();
		if(j < 0) return false;
		// With three columns, columns.length is 4: a count of 4 means a status value comes first,
		// then three values; a count of 3 means no status and rowStat 0.
		rowStat = j >= columns.length ? stmt.readInt() : 0;
		for(int i = 1; i < columns.length; i++){
			columns[i].binary = stmt.readArray();
			// Clearing the decoded text makes getString decode the new bytes instead of returning
			// the previous row's value.
			columns[i].szValue = null;
			}
		return true;
		}

	/**
	 * next and previous are REL moves of 1 and -1; the other navigation calls below map onto move
	 * the same way.
	 */
	public boolean next() throws SQLException{
		return move(IDSSocket.REL, 1);
		}

	public boolean previous() throws SQLException{
		return move(IDSSocket.REL, -1);
		}

	public boolean relative(int rows) throws SQLException{
		return move(IDSSocket.REL, rows);
		}

	public boolean absolute(int row) throws SQLException{
		return move(IDSSocket.ABS, row);
		}

	public boolean first() throws SQLException{
		return absolute(1);
		}

	public boolean last() throws SQLException{
		return absolute(-1);
		}

	/**
	 * Row 0 is the position before the first row.
	 */
	public void beforeFirst() throws SQLException{
		absolute(0);
		}

	/**
	 * Integer.MAX_VALUE asks for a row beyond any end, so the cursor lands after the last row.
	 */
	public void afterLast() throws SQLException{
		absolute(Integer.MAX_VALUE);
		}

	public int getRow() throws SQLException{
		return currentRow;
		}

	/**
	 * True before any row when the count is still unknown (-1) or non-zero; once the server
	 * reports zero rows this is never true.
	 */
	public boolean isBeforeFirst() throws SQLException{
		return currentRow == 0 && !afterLast && rowCount != 0;
		}

	public boolean isAfterLast() throws SQLException{
		return afterLast;
		}

	public boolean isFirst() throws SQLException{
		return currentRow == 1;
		}

	/**
	 * Needs a count from the server; while rowCount is -1 no positive row equals it.
	 */
	public boolean isLast() throws SQLException{
		return currentRow > 0 && currentRow == rowCount;
		}

	/**
	 * The hint is only stored on the statement; nothing in this class acts on it.
	 */
	public void setFetchDirection(int direction) throws SQLException{
		stmt.rsHint = direction;
		}

	public int getFetchDirection() throws SQLException{
		return stmt.rsHint;
		}

	/**
	 * The statement ignores sizes of 0 or less.
	 */
	public void setFetchSize(int rows) throws SQLException{
		stmt.setFetchSize(rows);
		}

	public int getFetchSize() throws SQLException{
		return stmt.cacheSize;
		}

	public int getType() throws SQLException{
		return stmt.rsType;
		}

	public int getConcurrency() throws SQLException{
		return stmt.rsConcur;
		}

	/**
	 * When dbmq is set no statement is returned, and close() closes the statement as well.
	 */
	public Statement getStatement() throws SQLException{
		return dbmq ? null : stmt;
		}

	public void close() throws SQLException{
		if(cache != null) cache.close();
		// A null cache makes every later move return false.
		cache = null;
		if(dbmq) stmt.close();
		}

	public ResultSetMetaData getMetaData() throws SQLException{
		// Built on first request and reused afterwards.
		if(meta == null) meta = new IDSRSMetaData(this);
		return meta;
		}

	public int findColumn(String name) throws SQLException{
		// Names match without regard to case, and when names repeat the lowest-numbered column
		// wins; no match throws SQLState S0022.
		for(int i = 1; i < columns.length; i++)
			if(columns[i].szColName.equalsIgnoreCase(name)) return i;
		throw new SQLException("Column not found: " + name, "S0022");
		}

	public boolean wasNull() throws SQLException{
		return wasNull;
		}

///////////////////////////// values //////////////////////////////

	private IDSColumn column(int i) throws SQLException{
		// Every getter passes through here, so each read checks the range 1 to column count and
		// records whether the value was SQL NULL for wasNull().
		if(i < 1 || i >= columns.length)
			throw new SQLException("Column index out of range: " + i, "S1002");
		IDSColumn c = columns[i];
		wasNull = c.binary == null;
		return c;
		}

	public String getString(int i) throws SQLException{
		IDSColumn c = column(i);
		// Text is decoded once per row value and kept in szValue; NULL stays null. With no
		// encoder, the statement's newString does the decoding.
		if(c.binary != null && c.szValue == null){
			try{
				c.szValue = stmt.encoder == null ? stmt.newString(c.binary) :
					new String(c.binary, stmt.encoder);
				}
			catch(IOException e){
				stmt.onException(e);
				}
			}
		return c.szValue;
		}

	private String trimmed(int i) throws SQLException{
		String s = getString(i);
		// Blanks at either end are removed, so padded numeric or date text still parses.
		return s == null ? null : s.trim();
		}

	public BigDecimal getBigDecimal(int i) throws SQLException{
		String s = trimmed(i);
		try{
			return s == null ? null : new BigDecimal(s);
			}
		catch(NumberFormatException e){
			// Text that is not a decimal number raises SQLState 22018; NULL gives null.
			throw new SQLException("Invalid number: " + s, "22018");
			}
		}

	public BigDecimal getBigDecimal(int i, int scale) throws SQLException{
		BigDecimal d = getBigDecimal(i);
		// Rounds half up, so 2.345 at scale 2 becomes 2.35.
		return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP);
		}

	public boolean getBoolean(int i) throws SQLException{
		String s = trimmed(i);
		if(s == null || s.equalsIgnoreCase("false")) return false;
		if(s.equalsIgnoreCase("true")) return true;
		// Any text other than true or false must be a number and reads true when non-zero: 0.00
		// gives false, -1 gives true.
		return getBigDecimal(i).signum() != 0;
		}

	public long getLong(int i) throws SQLException{
		BigDecimal d = getBigDecimal(i);
		// longValue drops the fraction, so 3.9 reads as 3; NULL reads as 0 and only wasNull tells
		// it apart.
		return d == null ? 0 : d.longValue();
		}

	public int getInt(int i) throws SQLException{
		return (int)getLong(i);
		}

	public short getShort(int i) throws SQLException{
		return (short)getLong(i);
		}

	public byte getByte(int i) throws SQLException{
		// The narrower getters keep only the low bits of the long, so 300 read as a byte is 44.
		return (byte)getLong(i);
		}

	public double getDouble(int i) throws SQLException{
		String s = trimmed(i);
		try{
			// NULL reads as 0; non-numeric text raises 22018.
			return s == null ? 0 : Double.parseDouble(s);
			}
		catch(NumberFormatException e){
			throw new SQLException("Invalid number: " + s, "22018");
			}
		}

	public float getFloat(int i) throws SQLException{
		return (float)getDouble(i);
		}

	public byte[] getBytes(int i) throws SQLException{
		// Returns the row's own array, not a copy.
		return column(i).binary;
		}

	public Date getDate(int i) throws SQLException{
		String s = trimmed(i);
		try{
			// Text longer than ten characters keeps only its first ten, the date part of timestamp
			// text; a malformed date raises 22007.
			return s == null ? null : Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
			}
		catch(IllegalArgumentException e){
			throw new SQLException("Invalid date: " + s, "22007");
			}
		}

	public Time getTime(int i) throws SQLException{
		String s = trimmed(i);
		try{
			// Text longer than ten characters is read as timestamp text and characters 11 to 18
			// give the time; a shorter slice makes substring throw, which the RuntimeException
			// catch turns into 22007.
			return s == null ? null : Time.valueOf(s.length() > 10 ? s.substring(11, 19) : s);
			}
		catch(RuntimeException e){
			throw new SQLException("Invalid time: " + s, "22007");
			}
		}

	public Timestamp getTimestamp(int i) throws SQLException{
		String s = trimmed(i);
		try{
			// Ten-character text is a bare date and gets a midnight time appended before parsing.
			return s == null ? null : Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
			}
		catch(IllegalArgumentException e){
			throw new SQLException("Invalid timestamp: " + s, "22007");
			}
		}

	public InputStream getAsciiStream(int i) throws SQLException{
		// CLOB columns are read through an IDSLob stream; other types are served from the row's
		// bytes, or null for NULL.
		if(columns[i].fSqlType == Types.CLOB) return getClob(i).getAsciiStream();
		byte[] b = getBytes(i);
		return b == null ? null : new ByteArrayInputStream(b);
		}

	public InputStream getBinaryStream(int i) throws SQLException{
		if(columns[i].fSqlType == Types.BLOB) return getBlob(i).getBinaryStream();
		byte[] b = getBytes(i);
		return b == null ? null : new ByteArrayInputStream(b);
		}

	public Blob getBlob(int i) throws SQLException{
		byte[] b = getBytes(i);
		// Blob and Clob both wrap the row's bytes and the statement in an IDSLob.
		return b == null ? null : new IDSLob(stmt, b);
		}

	public Clob getClob(int i) throws SQLException{
		byte[] b = getBytes(i);
		return b == null ? null : new IDSLob(stmt, b);
		}

	public Object getObject(int i) throws SQLException{
		// column() runs first so wasNull is current, letting the primitive cases return null for
		// SQL NULL instead of the 0 or false their getters give.
		switch(column(i).fSqlType){
			case Types.BIT:
				return wasNull ? null : Boolean.valueOf(getBoolean(i));
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return wasNull ? null : Integer.valueOf(getInt(i));
			case Types.BIGINT:
				return wasNull ? null : Long.valueOf(getLong(i));
			case Types.REAL:
				return wasNull ? null : Float.valueOf(getFloat(i));
			case Types.FLOAT:
			case Types.DOUBLE:
				return wasNull ? null : Double.valueOf(getDouble(i));
			case Types.NUMERIC:
			case Types.DECIMAL:
				return getBigDecimal(i);
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return getBytes(i);
			case Types.DATE:
				return getDate(i);
			case Types.TIME:
				return getTime(i);
			case Types.TIMESTAMP:
				return getTimestamp(i);
			case Types.BLOB:
				return getBlob(i);
			case Types.CLOB:
				return getClob(i);
			}
		// Types not listed, character types among them, come back as decoded text.
		return getString(i);
		}

///////////////////////////// changes //////////////////////////////

/**
The statement that binds changed columns; the row as it was is
kept until the change is sent or dropped.
*
*/
	private IDSPrepared updater() throws SQLException{
		// The IDSPrepared is made once and reused; the snapshot is taken only when none is
		// pending, so later updates to a row keep the bytes from before the first one.
		if(updater == null) updater = new IDSPrepared(stmt);
		if(saved == null){
			saved = new byte[columns.length][];
			for(int i = 1; i < columns.length; i++) saved[i] = columns[i].binary;
			savedStat = rowStat;
			}
		return updater;
		}

/**
Takes the value just bound for column i into the row.
*
*/
	private void updated(int i) throws SQLException{
		// The value the preceding set call bound is taken as the last batch element.
		Object v = updater.batch.lastElement();
		// A stream is not read here, so the row keeps its old bytes for that column until the
		// change is sent.
		if(v instanceof IDSStream) return;
		try{
			// Strings become bytes in ISO-8859-1 when the statement has no encoder, else through
			// its encoder.
			if(v instanceof String)
				v = stmt.encoder == null ? ((String)v).getBytes("ISO-8859-1") :
					((String)v).getBytes(stmt.encoder);
			}
		catch(IOException e){
			stmt.onException(e);
			}
		// column() also refreshes wasNull, and clearing szValue forces the next getString to
		// decode the new bytes.
		column(i).binary = (byte[])v;
		columns[i].szValue = null;
		}

	private void restore(){
		for(int i = 1; i < columns.length; i++){
			// Needs a snapshot; clearing it afterwards makes the next update call take a fresh
			// one.
			columns[i].binary = saved[i];
			columns[i].szValue = null;
			}
		rowStat = savedStat;
		saved = null;
		}

/**
Sends the change of the current row (UPD, DEL) or of the insert
row (INS), the server's cursor first put back on the current row.
*
*/
	private void change(int style) throws SQLException{
		// Made here too, so a change can be sent even when no update call ran first.
		if(updater == null) updater = new IDSPrepared(stmt);
		// For the current row of a scrollable or updatable result set the cache first positions
		// the server's cursor on it; the insert row needs no position.
		if(!onInsert && (scrollable() || stmt.rsConcur == CONCUR_UPDATABLE)) cache.anchor(stmt);
		try{
			updater.execute(style);
			}
		finally{
			// Released in finally so a failed execute does not leave the cache anchored.
			cache.release(stmt);
			}
		// Recording the style lets rowUpdated, rowDeleted and rowInserted report the change until
		// a move reads another row.
		rowStat = style;
		// On the insert row the snapshot is kept, since moveToCurrentRow still needs it to bring
		// the current row back.
		if(onInsert) return;
		saved = null;
		// a forward-only cache may have reused the current row's slot
		if(scrollable()) cache.flush(this, true);
		}

	public void updateRow() throws SQLException{
		change(IDSSocket.UPD);
		}

	public void deleteRow() throws SQLException{
		change(IDSSocket.DEL);
		}

	public void insertRow() throws SQLException{
		change(IDSSocket.INS);
		}

	public void cancelRowUpdates() throws SQLException{
		if(updater != null) updater.clearBatch();
		// On the insert row only bound values are dropped; the snapshot there belongs to the
		// current row and moveToCurrentRow restores it.
		if(saved != null && !onInsert) restore();
		}

	public void moveToInsertRow() throws SQLException{
		// Snapshots the current row before its columns are blanked; called again while on the
		// insert row, it keeps the first snapshot.
		updater();
		onInsert = true;
		// Blank columns read as NULL until set.
		for(int i = 1; i < columns.length; i++) columns[i].binary = null;
		rowStat = 0;
		}

	public void moveToCurrentRow() throws SQLException{
		// Does nothing off the insert row; on it, moveToInsertRow has already made the updater and
		// the snapshot.
		if(!onInsert) return;
		onInsert = false;
		updater.clearBatch();
		restore();
		}

	public boolean rowUpdated() throws SQLException{
		return rowStat == IDSSocket.UPD;
		}

	public boolean rowDeleted() throws SQLException{
		return rowStat == IDSSocket.DEL;
		}

	public boolean rowInserted() throws SQLException{
		return rowStat == IDSSocket.INS;
		}

	public void updateNull(int i) throws SQLException{
		// Each update binds the value under the column number, here with the column's own SQL
		// type, then copies it into the visible row; the server sees it only through updateRow or
		// insertRow.
		updater().setNull(i, columns[i].fSqlType);
		updated(i);
		}

	public void updateBoolean(int i, boolean v) throws SQLException{
		updater().setBoolean(i, v);
		updated(i);
		}

	public void updateByte(int i, byte v) throws SQLException{
		updater().setByte(i, v);
		updated(i);
		}

	public void updateShort(int i, short v) throws SQLException{
		updater().setShort(i, v);
		updated(i);
		}

	public void updateInt(int i, int v) throws SQLException{
		updater().setInt(i, v);
		updated(i);
		}

	public void updateLong(int i, long v) throws SQLException{
		updater().setLong(i, v);
		updated(i);
		}

	public void updateFloat(int i, float v) throws SQLException{
		updater().setFloat(i, v);
		updated(i);
		}

	public void updateDouble(int i, double v) throws SQLException{
		updater().setDouble(i, v);
		updated(i);
		}

	public void updateBigDecimal(int i, BigDecimal v) throws SQLException{
		updater().setBigDecimal(i, v);
		updated(i);
		}

	public void updateString(int i, String v) throws SQLException{
		updater().setString(i, v);
		updated(i);
		}

	public void updateBytes(int i, byte[] v) throws SQLException{
		updater().setBytes(i, v);
		updated(i);
		}

	public void updateDate(int i, Date v) throws SQLException{
		updater().setDate(i, v);
		updated(i);
		}

	public void updateTime(int i, Time v) throws SQLException{
		updater().setTime(i, v);
		updated(i);
		}

	public void updateTimestamp(int i, Timestamp v) throws SQLException{
		updater().setTimestamp(i, v);
		updated(i);
		}

	public void updateAsciiStream(int i, InputStream v, int len) throws SQLException{
		updater().setAsciiStream(i, v, len);
		updated(i);
		}

	public void updateBinaryStream(int i, InputStream v, int len) throws SQLException{
		updater().setBinaryStream(i, v, len);
		updated(i);
		}

	public void updateObject(int i, Object v) throws SQLException{
		updater().setObject(i, v);
		updated(i);
		}

	public void updateObject(int i, Object v, int scale) throws SQLException{
		// The column's own SQL type is the target type for the scale.
		updater().setObject(i, v, columns[i].fSqlType, scale);
		updated(i);
		}

	public void updateNull(String name) throws SQLException{
		// Name-based variants resolve the column with findColumn first, so an unknown name throws
		// S0022 before anything is bound.
		updateNull(findColumn(name));
		}

	public void updateBoolean(String name, boolean v) throws SQLException{
		updateBoolean(findColumn(name), v);
		}

	public void updateByte(String name, byte v) throws SQLException{
		updateByte(findColumn(name), v);
		}

	public void updateShort(String name, short v) throws SQLException{
		updateShort(findColumn(name), v);
		}

	public void updateInt(String name, int v) throws SQLException{
		updateInt(findColumn(name), v);
		}

	public void updateLong(String name, long v) throws SQLException{
		updateLong(findColumn(name), v);
		}

	public void updateFloat(String name, float v) throws SQLException{
		updateFloat(findColumn(name), v);
		}

	public void updateDouble(String name, double v) throws SQLException{
		updateDouble(findColumn(name), v);
		}

	public void updateBigDecimal(String name, BigDecimal v) throws SQLException{
		updateBigDecimal(findColumn(name), v);
		}

	public void updateString(String name, String v) throws SQLException{
		updateString(findColumn(name), v);
		}

	public void updateBytes(String name, byte[] v) throws SQLException{
		updateBytes(findColumn(name), v);
		}

	public void updateDate(String name, Date v) throws SQLException{
		updateDate(findColumn(name), v);
		}

	public void updateTime(String name, Time v) throws SQLException{
		updateTime(findColumn(name), v);
		}

	public void updateTimestamp(String name, Timestamp v) throws SQLException{
		updateTimestamp(findColumn(name), v);
		}

	public void updateAsciiStream(String name, InputStream v, int len) throws SQLException{
		updateAsciiStream(findColumn(name), v, len);
		}

	public void updateBinaryStream(String name, InputStream v, int len) throws SQLException{
		updateBinaryStream(findColumn(name), v, len);
		}

	public void updateObject(String name, Object v) throws SQLException{
		updateObject(findColumn(name), v);
		}

	public void updateObject(String name, Object v, int scale) throws SQLException{
		updateObject(findColumn(name), v, scale);
		}

	public String getString(String name) throws SQLException{
		// Name-based getters likewise resolve the number first, then read by it.
		return getString(findColumn(name));
		}

	public boolean getBoolean(String name) throws SQLException{
		return getBoolean(findColumn(name));
		}

	public byte getByte(String name) throws SQLException{
		return getByte(findColumn(name));
		}

	public short getShort(String name) throws SQLException{
		return getShort(findColumn(name));
		}

	public int getInt(String name) throws SQLException{
		return getInt(findColumn(name));
		}

	public long getLong(String name) throws SQLException{
		return getLong(findColumn(name));
		}

	public float getFloat(String name) throws SQLException{
		return getFloat(findColumn(name));
		}

	public double getDouble(String name) throws SQLException{
		return getDouble(findColumn(name));
		}

	public BigDecimal getBigDecimal(String name) throws SQLException{
		return getBigDecimal(findColumn(name));
		}

	public byte[] getBytes(String name) throws SQLException{
		return getBytes(findColumn(name));
		}

	public Date getDate(String name) throws SQLException{
		return getDate(findColumn(name));
		}

	public Time getTime(String name) throws SQLException{
		return getTime(findColumn(name));
		}

	public Timestamp getTimestamp(String name) throws SQLException{
		return getTimestamp(findColumn(name));
		}

	public InputStream getAsciiStream(String name) throws SQLException{
		return getAsciiStream(findColumn(name));
		}

	public InputStream getBinaryStream(String name) throws SQLException{
		return getBinaryStream(findColumn(name));
		}

	public Blob getBlob(String name) throws SQLException{
		return getBlob(findColumn(name));
		}

	public Clob getClob(String name) throws SQLException{
		return getClob(findColumn(name));
		}

	public Object getObject(String name) throws SQLException{
		return getObject(findColumn(name));
		}
	}
