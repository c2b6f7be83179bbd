package j102.sql;

import java.io.IOException;

/**
IDSRSCache is a helper thread that prefetches result set rows
from the server into a circular cache and hands them to the
result set on request.
*
*/

public class IDSRSCache extends Thread{
	private IDSStatement stmt;
	private boolean dead, revs, scrl;
	private byte[][][] cache;
	private int[] stats;
	private int cRow, cPos, cEnd, nRow, want, idle, size, ahead;
	private Exception xcept;

/**
Instantiates the cache and the polling thread.
*
*/
	protected IDSRSCache(IDSResultSet rs){
		stmt = rs.stmt;
		size = stmt.getCacheSize();
		cache = new byte[size][stmt.getColumnCount()][];
		stats = new int[size];
		// Scrollable caches start both pointers at -2, so run() skips fetching (cEnd > -2 fails)
		// until flush() gives them a position. Forward-only caches start at -1, so the first row
		// lands in slot 0.
		scrl = stmt.rsType > ResultSet.TYPE_FORWARD_ONLY;
		cPos = cEnd = scrl ? -2 : -1;
		}

/**
Fetches rows in the background and stores them at the end
pointer of the cache, waking any waiting fetcher as rows arrive.
The thread sleeps while the cache is scrollable or more than
half full, and asks only for as many rows as are free.
*
*/
	public void run(){
		int size = this.size;
		try{
			while(true){
				if(cEnd > -2) synchronized(stmt.lock){
					if(dead) break;
					stmt.request(IDSSocket.FETCH + IDSSocket.ROWS);
					// A negative count asks the server for rows in reverse order.
					stmt.sendInt(revs ? -size : size);
					stmt.verify(200);
					boolean strm;
					int i = 0;
					for(int j; i < size; i++){
						j = stmt.readInt();
						if(j < 0) break;
						if(revs){
							// cEnd wraps in both directions, so the cache is used as a ring of
							// size slots.
							if(--cEnd < 0) cEnd = this.size - 1;
							}
						else if(++cEnd >= this.size) cEnd = 0;
						byte[][] row = cache[cEnd];
						// one extra value in front carries the row status
						strm = j > row.length;
						if(strm){
							stats[cEnd] = stmt.readInt();
							j--;
							}
						else stats[cEnd] = 0;
						// Once the status value is taken off, more values than columns is rejected
						// as bad data.
						if(j > row.length) throw IDSSocket.BadData;
						for(int k = 0; k < j; k++) row[k] = stmt.readArray();
						// The row is counted only after all its columns are read, so fetch() never
						// sees a half-filled slot.
						synchronized(this){
							nRow++;
							if(want > 0 && nRow >= want){
								want = 0;
								notify();
								}
							}
						}
					// A short batch means the rows ran out. A scrollable cache steps cEnd one past
					// the last row to mark the edge; a forward-only thread ends.
					if(i < size){
						if(scrl) cEnd += revs ? -1 : 1;
						else break;
						}
					}
				synchronized(this){
					if(scrl || nRow > this.size >> 1){
						// idle < 0 means fetch() is waiting for the thread to park; idle = 1 tells
						// it that it has.
						if(idle++ < 0){
							idle = 1;
							notify();
							}
						if(want > 0){
							want = 0;
							notify();
							}
						wait();
						}
					// The next request asks only for free slots. For example, size 20 with 12 rows
					// unread asks for 8.
					size = this.size - nRow;
					}
				}
			}
		catch(InterruptedException e){ }
		catch(Exception e){
			xcept = e;
			}
		dead = true;
		}

	public void close(){
		synchronized(stmt.lock){
			dead = true;
			interrupt();
			}
		}

/**
Fetches a row from the cache into the result set's columns and
returns the number of columns. For scrollable result sets, a
position outside the cache yields a negative or odd value which
encodes the distance between the cache end and position.
N.B.: Columns in the cache are off by one; there is no
bookmark field.
*
@param rs the IDSResultSet whose column array receives the row
@param req the request code
@param dist the requested scroll distance
@return the number of columns, 0 if no row is available, or the
encoded distance
@throws Exception raised by the polling thread
*
*/
	public int fetch(IDSResultSet rs, int req, int dist) throws Exception{
		int j, k, p = -1;
		if(scrl){
			// A distance of 0 (or only the sign bit) is treated as no move within the cache.
			if(cPos < -1 || (dist & 0x7fffffff) == 0) p = -1;
			else if(req != IDSSocket.ABS) p = cPos + dist;
			else p = (cRow ^ dist) < 0 ? -1 :
				dist - (revs ? cRow - size + 1 : cRow);
			if(p < 0 || p >= size){
				synchronized(this){
					park();
					k = req != IDSSocket.ABS ? cEnd - cPos : 0;
					}
				// Even results hold a positive gap, odd ones a gap of zero or less. k = 3 gives
				// -6, k = 0 gives -1, k = -2 gives -5.
				return k > 0 ? -k << 1 : (k << 1) - 1;
				}
			else req = revs ? size - p : p + 1;
			}
/*by default, pulls the next cache position*/
		else req = 1;
		synchronized(this){
			while(nRow < req && !dead && idle <= 0){
				want = req;
				wait(10);
				}
			j = nRow;
			}
		// A thread error is thrown only once the rows run short; otherwise 0 means no row.
		if(j < req){
			if(xcept != null) throw xcept;
			return 0x0;
			}
		if(scrl) cPos = p;
		else if(++cPos >= size) cPos = 0;
		IDSColumn[] cols = rs.columns;
		byte[][] row = cache[cPos];
		rs.rowStat = stats[cPos];
		k = cols.length;
		// Column 0 is skipped: cache slot k-1 feeds column k.
		while(--k > 0){
			cols[k].binary = row[k - 1];
			cols[k].szValue = null;
			}
		if(!scrl) synchronized(this){
			nRow--;
			// The thread is woken once the cache has drained to half.
			if(idle > 0 && nRow <= size >> 1){
				idle = 0;
				notify();
				}
			}
		return cols.length - 1;
		}

	protected void flush(IDSResultSet rs, boolean wRow)
		throws SQLException{
		if(rs.getRow() != 0){
			if(!wRow){
				revs = rs.stmt.rsHint == ResultSet.FETCH_REVERSE;
				cPos = cEnd = revs ? size - 1 : 0;
				cRow = rs.currentRow;
				nRow = 1;
				}
			IDSColumn[] cols = rs.columns;
			byte[][] row = cache[cPos];
			int k = cols.length;
			while(--k > 0) row[k - 1] = cols[k].binary;
			stats[cPos] = rs.rowStat;
			if(wRow){
				cEnd = cPos;
				return;
				}
			}
		else{
			if(rs.isBeforeFirst()){
				cPos = cEnd = -1;
				// The cursor is already before the first row going forward, so the cache needs no
				// reset.
				if(!revs && cRow == 1) return;
				revs = false;
				cRow = 1;
				}
			else if(rs.isAfterLast()){
				cPos = cEnd = size;
				if(revs || cRow == -1) return;
				revs = true;
				cRow = -1;
				}
			else return;
			nRow = 0;
			}
		synchronized(this){
			idle = 0;
			notify();
			}
		}

/**
Moves the server's cursor back by the rows read ahead into the
cache, so that cPos = cEnd afterwards in a scrollable cache.
*
@param con a reference to the IDSSocket managing the stream
@throws SQLException from the client and/or the IDS server
*
*/
	protected void anchor(IDSSocket con) throws SQLException{
		try{
			int j;
			if(scrl){
				j = fetch(null, IDSSocket.REL, 0x0);
				// Decodes fetch()'s distance: -6 gives 3, -5 gives -2, -1 gives 0.
				if((j & 1) == 0) j = -(j >> 1);
				else j = j + 1 >> 1;
				}
			// A forward-only cache keeps its rows: once its thread has parked, the server's
			// cursor is nRow rows ahead, one more when the rows ran out. release() moves it
			// back there.
			else synchronized(this){
				park();
				j = ahead = dead ? nRow + 1 : nRow;
				}
			if(j == 0) return;
			move(con, -j);
			if(scrl) cEnd = cPos;
			}
		catch(SQLException e){
			throw e;
			}
		catch(Exception e){
			stmt.onException(e);
			}
		}

/**
Moves the server's cursor of a forward-only cache on past the
rows it read ahead, as it was before anchor().
*
*/
	protected void release(IDSSocket con) throws SQLException{
		try{
			if(ahead != 0) move(con, ahead);
			ahead = 0;
			}
		catch(IOException e){
			stmt.onException(e);
			}
		}

	private void move(IDSSocket con, int dist) throws IOException{
		synchronized(con.lock){
			con.request(IDSSocket.FETCH + IDSSocket.POS);
			con.sendInt(dist);
			}
		}

/**
Waits until the thread has parked or ended; idle = -1 asks run()
to notify once it parks. Waits are capped at 10 ms so a dead
thread is still noticed.
*
*/
	private synchronized void park() throws InterruptedException{
		while(!dead && idle <= 0){
			idle = -1;
			wait(10);
			}
		}
	}
