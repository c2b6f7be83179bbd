/*
 * Buffers prepared-statement parameters on the client and sends them to the server only when a
 * statement or a batch runs. Each setter appends a request code, a parameter index and an SQL type
 * to the growable int array reg, plus one more int (a length or a scale) when the index is
 * negated. It also pushes the matching value onto the inherited batch vector in the same order;
 * the value is a byte array, a string, null or a stream wrapper. execute and executeBatch replay
 * reg in order, sendParam takes one batch value per entry, and stream values wait in streams until
 * the server asks for them by parameter number.
 */
package j102.sql;

import java.math.BigDecimal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public
class IDSPrepared extends IDSStatement implements PreparedStatement
{
	protected Vector streams;
	protected int [] reg;
	protected int size;
	protected int nBatch;
	protected int req;
	protected
	IDSPrepared (String stmt, IDSConnection conn, int concurrency, int type) throws SQLException
	{
		// Prepares the SQL on the server at once, under the connection lock, and passes the 0x400
		// bit in the type given to the superclass.
		super (conn, concurrency, type | 0x400);
		synchronized (lock) { submit (stmt, PREP); }
		streams = new Vector ();
		batch = new Vector ();
		reg = new int [32];
		req = 0x90; // SC_PREPBUTBIND
	}
	protected
	IDSPrepared (IDSStatement stmt) throws SQLException
	{
		// This form wraps an existing statement with bind code 0x92, and for it close skips
		// super.close.
		super (stmt, 0x800);
		streams = new Vector ();
		batch = new Vector ();
		reg = new int [32];
		req = 0x92; // SC_STBIND
	}
	public
	void close () throws SQLException
	{
		if (req != 0x92) super.close ();
	}
	protected
	void regInt (int value)
	{
		// Appends one int and doubles the array as soon as it is full, so the next write always
		// has room; for example, 32 slots become 64 after the 32nd value.
		reg [size++] = value;
		if (size == reg.length)
		{
			int [] r = new int [size << 1];
			System.arraycopy (reg, 0, r, 0, size);
			reg = r;
		}
	}
	protected
	void regCommon (int index, int type)
	{
		// Every parameter entry starts with these three ints; execute sends the code, and
		// sendParam reads the index and then the type in this order.
		regInt (req);
		regInt (index);
		regInt (type);
	}
	protected
	void setStream (int index, InputStream value, int len, int type, int unicode) throws SQLException
	{
		if (value == null)
		{
			setNull (index, type);
			return;
		}
		// The negated index tells sendParam that one more int, here the length, follows the type.
		regCommon (-index, type);
		// A Unicode stream gives its length in bytes, which is halved to characters; for example,
		// 100 bytes become 50.
		regInt (unicode == 2 ? len >> 1: len); // len in characters -- 2 bytes/char
		// The wrapper is queued in batch like any other value; sendParam sees that it is neither a
		// string nor a byte array and moves it into streams.
		batch.addElement (new IDSStream (this, value, len, unicode));
	}
	public
	void setString (int index, Object obj, int type) throws SQLException
	{
		// Any non-null value is sent in its toString form, such as a BigDecimal or a Date.
		if (obj != null) obj = obj.toString ();
		regCommon (index, type);
		batch.addElement (obj);
	}
//////////////////////////// interface PreparedStatement ///////////////////
	public
	ResultSet executeQuery () throws SQLException
	{
		// execute returns true only when the update count is negative, which means a result set
		// was produced.
		if (!execute ()) throw new SQLException (IDSStatement.ERROR_NOT_QUERY);
		return (resultSet);
	}
	public
	int executeUpdate () throws SQLException
	{
		if (execute ()) throw new SQLException (IDSStatement.ERROR_NOT_UPDATE);
		return (updateCount);
	}

	public
	void setNull (int index, int type) throws SQLException
	{
		regCommon (index, type);
		batch.addElement (null);
	}
	public
	void setBoolean (int index, boolean b) throws SQLException
	{
		setString (index, b ? "1": "0", Types.BIT);
	}
	public
	void setByte (int index, byte b) throws SQLException
	{
		setString (index, Integer.toString (b), Types.TINYINT);
	}
	public
	void setShort (int index, short s) throws SQLException
	{
		setString (index, Integer.toString (s), Types.SMALLINT);
	}
	public
	void setInt (int index, int i) throws SQLException
	{
		setString (index, Integer.toString (i), Types.INTEGER);
	}
	public
	void setLong (int index, long l) throws SQLException
	{
		setString (index, Long.toString (l), Types.BIGINT);
	}
	public
	void setFloat (int index, float f) throws SQLException
	{
		setString (index, Float.toString (f), Types.FLOAT);
	}
	public
	void setDouble (int index, double d) throws SQLException
	{
		setString (index, Double.toString (d), Types.DOUBLE);
	}
	public
	void setBigDecimal (int index, BigDecimal val) throws SQLException
	{
		setString (index, val, Types.NUMERIC);
	}
	public
	void setString (int index, String val) throws SQLException
	{
		try
		{
			// With a non-default encoding the string is encoded to bytes first, and it is tagged
			// VARCHAR below 256 chars and LONGVARCHAR from 256 up.
			if (encoder != null && val != null)
			{
				byte [] r = val.getBytes (encoder);
				regCommon (index, val.length () < 256 ? Types.VARCHAR: Types.LONGVARCHAR);
				batch.addElement (r);
				return;
			}
		}
		catch (IOException e)
		{
			onException (e);
			return;
		}
		setString (index, (Object) val, Types.VARCHAR);
	}
	public
	void setBytes (int index, byte [] val) throws SQLException
	{
		// A null array counts as short and is tagged VARBINARY.
		regCommon (index, val == null || val.length < 256 ? Types.VARBINARY: Types.LONGVARBINARY);
		batch.addElement (val);
	}
	public
	void setDate (int index, Date val) throws SQLException
	{
		setString (index, val, Types.DATE);
	}
	public
	void setTime (int index, Time val) throws SQLException
	{
		setString (index, val, Types.TIME);
	}
	public
	void setTimestamp (int index, Timestamp val) throws SQLException
	{
		setString (index, val, Types.TIMESTAMP);
	}
	public
	void setAsciiStream (int index, InputStream val, int len) throws SQLException
	{
		setStream (index, val, len, Types.LONGVARCHAR, 1);
	}
	public
	void setUnicodeStream (int index, InputStream val, int len) throws SQLException
	{
		setStream (index, val, len, Types.LONGVARCHAR, 2);
	}
	public
	void setBinaryStream (int index, InputStream val, int len) throws SQLException
	{
		setStream (index, val, len, Types.LONGVARBINARY, 0);
	}
	public
	void clearParameters () throws SQLException
	{
		// Empties the local queues first, then asks the server to clear its bound values.
		clearBatch ();
		try
		{
			synchronized (lock)
			{
				request (0x93); // SC_STCLEAR
				verify (0);
			}
		}
		catch (IOException e)
		{
			onException (e);
		}
	}
	public
	void setObject (int index, Object val, int targetType, int scale) throws SQLException
	{
		// Only a non-null DECIMAL or NUMERIC value carries a scale, sent as the extra int that the
		// negated index announces.
		if (val == null || targetType != Types.DECIMAL && targetType != Types.NUMERIC)
		{
			setObject (index, val, targetType);
			return;
		}
		regCommon (-index, targetType);
		regInt (scale);
		batch.addElement (val.toString ());
	}
	public
	void setObject (int index, Object val, int targetType) throws SQLException
	{
		switch (targetType)
		{
			// A CLOB or BLOB value that is not an IDSLob falls through into the character or
			// binary cases below.
			case Types.CLOB:
				if (val instanceof IDSLob)
				{
					setClob (index, (IDSLob) val);
					return;
				}
			case Types.CHAR:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				if (encoder != null && (val instanceof String))
				{
					try
					{
						byte [] r = ((String) val).getBytes (encoder);
						regCommon (index, targetType);
						batch.addElement (r);
						return;
					}
					catch (IOException e)
					{
						onException (e);
						return;
					}
				}
				if (val instanceof InputStream)
				{
					// A stream passed here is registered with length 0, since no length is given.
					setStream (index, (InputStream) val, 0, targetType, 1);
					return;
				}
				setString (index, val, targetType);
				return;
			case Types.BLOB:
				if (val instanceof IDSLob)
				{
					setBlob (index, (IDSLob) val);
					return;
				}
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.LONGVARBINARY:
				if (val instanceof byte [])
				{
					regCommon (index, targetType);
					batch.addElement (val);
					return;
				}
				if (val instanceof InputStream)
				{
					setStream (index, (InputStream) val, 0, targetType, 0);
					return;
				}
		}
		// Reached for any other type and for binary targets whose value is neither a byte array
		// nor a stream; the value is sent as a string.
		setString (index, val, targetType);
	}
	public
	void setObject (int index, Object obj) throws SQLException
	{
		if (obj instanceof String)
			setString (index, (String) obj);
		else if (obj instanceof BigDecimal)
			setBigDecimal (index, (BigDecimal) obj);
		else if (obj instanceof Boolean)
			setBoolean (index, ((Boolean) obj).booleanValue ());
		else if (obj instanceof Integer)
			setInt (index, ((Integer) obj).intValue ());
		else if (obj instanceof Long)
			setLong (index, ((Long) obj).longValue ());
		else if (obj instanceof Float)
			setFloat (index, ((Float) obj).floatValue ());
		else if (obj instanceof Double)
			setDouble (index, ((Double) obj).doubleValue ());
		else if (obj instanceof byte [])
			setBytes (index, (byte [])  obj);
		else if (obj instanceof Blob)
			setBlob (index, (Blob) obj);
		else if (obj instanceof Clob)
			setClob (index, (Clob) obj);
		else if (obj instanceof Ref)
			setRef (index, (Ref) obj);
		else if (obj instanceof Array)
			setArray (index, (Array) obj);
		else if (obj instanceof Date)
			setDate (index, (Date) obj);
		else if (obj instanceof Time)
			setTime (index, (Time) obj);
		else if (obj instanceof Timestamp)
			setTimestamp (index, (Timestamp) obj);
		else
			setObject (index, obj, Types.OTHER);
	}
	public
	boolean execute () throws SQLException
	{
		// Once addBatch has queued entries, they must be sent through executeBatch.
		if (nBatch > 0) throw new SQLException ("Must call executeBatch");
		execute (0);
		return (updateCount < 0);
	}
	protected
	void execute (int style) throws SQLException
	{
		try
		{
			synchronized (lock)
			{
				int i = 0, val;
				// With no parameters only the execute code is sent; otherwise the parameter
				// entries go between the 0x9A and 0x1A codes.
				if (size == 0)
				{
					request (0x30 | style);
				}else{
					request (0x9A); // SC_STEXNEXT
					while (i < size)
					{
						request (val = reg [i++]);
						i = sendParam (i, val);
					}
					request (0x30 | style);
					request (0x1A); // SC_COMNEXT
				}
				// Until the reply code 0xCC arrives, each reply names a parameter index whose
				// stream is sent now; the update count comes after it, and a negative count means
				// a result set is waiting.
				while (!verify (0xCC)) // SC_COMDESC
				{
					val = readInt ();
					((IDSStream) streams.elementAt (val - 1)).sendData ();
				}
				if ((updateCount = readInt ()) < 0)
					resultSet = new IDSResultSet (this);
			}
		}
		catch (IOException e)
		{
			onException (e);
		}
		finally
		{
			// Runs on failure too, so the parameters of this run are not sent again by the next
			// one.
			clearBatch ();
		}
	}
	private
	int sendParam (int i, int action) throws IOException
	{
		// type first holds the parameter index written by regCommon; a negative index means one
		// more int follows, and code 0x91 sends a fourth int without taking a value from batch.
		int type;
		sendInt (type = reg [i++]);
		sendInt (reg [i++]);
		if (type < 0)
		{
			sendInt (reg [i++]);
			type = -type;
		}
		else
		if (action == 0x91)
		{
			sendInt (reg [i++]);
			return (i);
		}
		// Values are taken from the front of batch, in the order the setters queued them.
		Object obj = batch.elementAt (0);
		batch.removeElementAt (0);
		if (obj instanceof String)
			sendArray ((String) obj);
		else if (obj instanceof byte [] || obj == null)
			sendArray ((byte []) obj);
		else
		{
			// Any other value is a stream wrapper, stored at the parameter index minus one, so a
			// server request for index 3 finds it in slot 2.
			if (streams.size () < type) streams.setSize (type);
			streams.setElementAt (obj, type-1);
		}
		return i;
	}
	public
	void addBatch () throws SQLException
	{
		// 58 marks the end of one batch entry in reg, and executeBatch counts these markers to
		// know how many results to collect.
		regInt (58); // end of batch entry
		nBatch++;
	}
	public
	void setRef (int index, Ref val) throws SQLException
	{
		if (val == null)
			setNull (index, Types.REF);
		else
			throw IDSSocket.noSupport (Types.REF);
	}
	public
	void setBlob (int index, Blob val) throws SQLException
	{
		if (val == null)
		{
			setNull (index, Types.BLOB);
			return;
		}
		regCommon (index, Types.BLOB);
		// The value sent is the LOB's handle bytes, so the cast needs an IDSLob, and any other
		// Blob class throws ClassCastException here.
		batch.addElement (((IDSLob) val).raw);
	}
	public
	void setClob (int index, Clob val) throws SQLException
	{
		if (val == null)
		{
			setNull (index, Types.CLOB);
			return;
		}
		regCommon (index, Types.CLOB);
		batch.addElement (((IDSLob) val).raw);
	}
	public
	void setArray (int index, Array val) throws SQLException
	{
		if (val == null)
			setNull (index, Types.ARRAY);
		else
			throw IDSSocket.noSupport (Types.ARRAY);
	}
	public
	ResultSetMetaData getMetaData () throws SQLException
	{
		if (resultSet == null) throw new SQLException ("ResultSet not available");
		return (resultSet.getMetaData ());
	}
/////// from JDK 1.2:
	public
	void setNull (int paramIndex, int sqlType, String typeName) throws SQLException
	{
		setNull (paramIndex, sqlType);
	}
/////// from class IDSStatement:
	public
	void clearBatch () throws SQLException
	{
		super.clearBatch ();
		// Setting size to 0 empties reg without allocating a new array.
		size = 0;
		nBatch = 0;
	}
	public
	int [] executeBatch () throws SQLException
	{
		// Failures for single entries are chained on this placeholder, and the first chained one
		// is thrown after every entry has been processed.
		SQLException e = new SQLException ();
		int [] r = new int [nBatch];
		if (nBatch == 0) return r;
		try
		{
			synchronized (lock)
			{
				int i = 0, val, n = 0;
				int k = 0;
				request (0x9A); // SC_STEXNEXT
				while (nBatch > 0)
				{
					streams.removeAllElements ();
					while (i < size)
					{
						request (val = reg [i++]);
						// At each end marker the entry count grows; sending pauses there if the
						// entry queued streams, so the server can ask for them before streams is
						// cleared for the next round.
						if (val != 58) // "SC_PREPARED"
						{
							i = sendParam (i, val);
						}else{
							n++;
							if (streams.size () > 0) break; // to verify
						}
					}
					// The closing code 0x1A goes out only with the last group.
					if ((nBatch -= n) == 0) request (0x1A); // SC_COMNEXT
					// The pending count decides which slot takes the update count read after the
					// streams are served; with k 0, n 3 and pending 1, k becomes 3 and the count
					// goes to r[2].
					int pending = verify (r, k, n, e);
					k += n;
					if (pending > 0) 
					{
						do
						{
							val = readInt ();
							((IDSStream) streams.elementAt (val - 1)).sendData ();
						}
						while (!verify (0xCC)); // "SC_COMDESC"
						r [k - pending] = readInt ();
					}
					n = 0;
				}
			}
		}
		catch (IOException ex)
		{
			onException (ex);
		}
		finally
		{
			clearBatch ();
		}
		// getNextException is the first failure chained during the batch, thrown only after r has
		// been filled as far as possible.
		if ((e = e.getNextException ()) != null) throw e;
		return r;
	}
}
