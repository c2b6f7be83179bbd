/*
 * Wraps a large object held on the server, stored as the handle bytes the server returned, and
 * serves both the Blob and the Clob calls. Each read, write and search sends that handle over the
 * statement's connection: it takes the shared lock, sends a request code, the handle and the
 * arguments, then checks the reply. length reads a size encoded in the handle's trailing bytes,
 * and write updates those bytes locally when the object grows.
 */
package j102.sql;

import java.io.IOException;
import java.io.InputStream;

public
class IDSLob extends IDSSocket implements Blob, Clob
{
	protected byte [] raw;
	protected long size;
	protected
	IDSLob (IDSStatement stmt, byte [] ldat) throws SQLException
	{
		super (stmt.conn, 4096, true);
		raw = ldat;
		int n = 1;
		// The handle is rejected unless it is longer than 4 bytes and its last byte is at least 4;
		// the length check also keeps raw[n-5] below in range.
		if (raw == null || (n = ldat.length) <= 4 ||
				raw [n-1] < 4) throw new SQLException ("Foreign LOB data");
		// Size is the big-endian value in the four bytes before the last one; for example, 00 00
		// 01 00 gives 256.
		size = (raw[n-2] & 0xFF) + ((raw[n-3] & 0xFF) << 8) +
				((raw[n-4] & 0xFF) << 16) + ((int) raw [n-5] << 24); // must preserve sign bit
	}
///// customized methods
	protected
	void close () throws SQLException
	{
		try
		{
			synchronized (lock)
			{
				// Sends no release request if this object or the shared lock's connection is
				// already closed, so a second close does nothing.
				if (!closed && !lock.closed)
				{
					request (0xC0);
					sendArray (raw);
					// closed is set before the reply is checked, so the object counts as closed
					// even if verify fails.
					closed = true;
					verify (0);
				}
			}
		}
		catch (IOException e)
		{
			onException (e);
		}
	}
	protected
	void badIndex (String msg) throws SQLException
	{
		throw new SQLException (msg + " parameter < 1");
	}
	protected
	Object read (long index, int num, int action) throws SQLException
	{
		Object ret = null;
		if (index < 1) badIndex ("1st");
		try
		{
			synchronized (lock)
			{
				// Gives 0xC3 for bytes (BLOB) and 0xCB for characters (CLOB).
				request (action | 3); // SC_BLOB or SC_CLOB
				sendArray (raw);
				// The 1-based position and the count are each sent as 32-bit ints.
				sendInt ((int) index);
				sendInt (num);
				verify (200);
				// A CLOB read returns a decoded string and a BLOB read returns raw bytes;
				// getSubString and getBytes cast the result to match.
				if (action == CLOB)
					ret = readString ();
				else
					ret = readArray ();
			}
		}
		catch (IOException e)
		{
			onException (e);
		}
		return (ret);
	}
	protected
	void write (long index, Object obj, int offset, int num, int action) throws SQLException
	{
		long last;
		if (index < 1) badIndex ("1st");
		try
		{
			synchronized (lock)
			{
				request (action); // SC_BUTE or SC_CHAR
				sendArray (raw);
				sendInt ((int) index);
				if (obj instanceof byte [])
					sendArray ((byte []) obj, offset, num);
				else
					sendContent (((String) obj).substring (offset, offset + num));
				verify (200);
			}
		}
		catch (IOException e)
		{
			onException (e);
		}
		// update local copy
		if (size < (last = index + (num - 1)))
		{
			size = last;
			int n = raw.length;
			raw [n-5] = (byte) (last >> 24);
			raw [n-4] = (byte) (last >> 16);
			raw [n-3] = (byte) (last >> 8);
			raw [n-2] = (byte) (last >> 0);
		}
	}
	protected
	long find (Object what, long start, int action) throws SQLException
	{
		long offset = 0;
		if (start < 1) badIndex ("2nd");
		try
		{
			synchronized (lock)
			{
				request (action); // SC_FIBUTE or SC_FICHAR
				sendArray (raw);
				sendInt ((int) start);
				// The pattern may be another LOB's handle, a byte array or a string; the server
				// replies with the offset read below.
				if (what instanceof IDSLob)
					sendArray (((IDSLob) what).raw);
				else if (what instanceof byte [])
					sendArray ((byte []) what);
				else
					sendContent ((String) what);
				verify (200);
				offset = readInt ();
			}
		}
		catch (IOException e)
		{
			onException (e);
		}
		return (offset);
	}
/////// interface Blob implementation
	public
	long length () throws SQLException
	{
		return size;
	}
	public
	byte [] getBytes (long index, int num) throws SQLException
	{
		return (byte []) read (index, num, BLOB);
	}
	public
	InputStream getBinaryStream () throws SQLException
	{
		return new IDSStream (this, BLOB);
	}
	public
	long position (byte [] what, long start) throws SQLException
	{
		return find (what, start, 0xC1);
	}
	public
	long position (Blob what, long start) throws SQLException
	{
		return find (what, start, 0xC2);
	}
/////// interface Clob implementation
	public
	String getSubString (long index, int num) throws SQLException
	{
		return (String) read (index, num, CLOB);
	}
	public
	InputStream getAsciiStream () throws SQLException
	{
		return new IDSStream (this, CLOB);
	}
	public
	long position (String what, long start) throws SQLException
	{
		return find (what, start, 0xC9);
	}
	public
	long position (Clob what, long start) throws SQLException
	{
		return find (what, start, 0xCA);
	}
/////// update part
	public
	int setBytes (long index, byte [] src) throws SQLException
	{
		// Returns the count that was asked for, not a count reported by the server.
		write (index, src, 0, src.length, 0xC6);
		return src.length;
	}
	public
	int setBytes (long index, byte [] src, int offset, int num) throws SQLException
	{
		write (index, src, offset, num, 0xC6);
		return num;
	}
	public
	int setString (long index, String str) throws SQLException
	{
		write (index, str, 0, str.length (), 0xCE);
		return str.length ();
	}
	public
	int setString (long index, String str, int offset, int num) throws SQLException
	{
		write (index, str, offset, num, 0xCE);
		return num;
	}
}
