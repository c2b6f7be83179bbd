package j102.sql;

import j102.net.Socket;

import java.io.IOException;
import java.util.Observer;

/**
IDSSocket provides socket communication with an IDS Server,
encoding and decoding its integers, octet strings and replies.
*
*/

public class IDSSocket extends Socket{

/**
Character encoding used for string conversion; null
for the default conversion.
*
*/
	protected String encoder;
	protected int sid;
	protected IDSSocket lock;
	protected boolean closed;

	public static final int OCTET_STRING = 0xa0;
	public static final int CLIENT_REQUEST = 0xa5;
	public static final int SERVER_REPLY = 0xa6;
	public static final int FLUSH_STREAM = 0xa7;
	public static final int NULL_OBJECT = 0xa8;
	public static final int EMPTY_OCTET_STR = 0xa9;

	public Observer watcher;

/**
Creates a socket which is its own lock and uses the
driver's default encoder.
*
@param io passed to the Socket constructor
*
*/
	protected IDSSocket(int io){
		super(io);
		encoder = IDSDriver.encoder;
		// A standalone socket serializes on itself.
		lock = this;
		}

/**
Creates a socket from an existing connection, taking over its
encoder, watcher and session id. The connection's lock is shared
when busy is set or a session id is present.
*
@param con the connection object supplying the initial socket
@param io passed to the Socket constructor
@param busy set true to share the connection's lock
@throws SQLException if the socket cannot be opened
*
*/
	protected IDSSocket(IDSSocket con, int io, boolean busy)
		throws SQLException{
		super(io);
		try{
			encoder = con.encoder;
			watcher = con.watcher;
			sid = con.sid;
			// An open session (sid != -1) forces sharing of the connection's lock, even when busy
			// is false.
			if(!busy) busy = sid != -1;
			lock = busy ? con.lock : this;
			newSocket(con.lock, busy);
			}
		catch(IOException e){
			onException(e);
			}
		}

/**
Defines the encoding scheme to be used for the conversion
of all streams of bytes in this socket. Has no effect for JDK1.0.
*
@param enc identifies the desired encoding scheme
and must be recognized by String.getBytes.
*
*/
	public void setCharacterEncoder(String enc){
		// With jdk 0 the encoder stays as it was.
		if(IDSDriver.jdk > 0) encoder = enc;
		}

	public String getCharacterEncoder(){
		return encoder;
		}

/**
Sends an integer inline when it fits in one byte, otherwise as
an object header followed by its magnitude.
*
@param i the integer to send
*
*/
	public void sendInt(int i) throws IOException{
		// Values from -0x40 to 0x7f go as one byte. readInt() sign-extends headers 0xc0 and above,
		// so 0xff reads back as -1.
		if(i >= -0x40 && i <= 0x7f) send(i);
		else if(i > 0) sendObj(POST, i);
		else sendObj(POST + INFO, -i);
		}

	public void sendArray(String b) throws IOException{
		int len;
		if(b == null) send(NULL_OBJECT);
		else if((len = b.length()) == 0) send(EMPTY_OCTET_STR);
		else{
			sendObj(OCTET_STRING, len);
			send(b);
			}
		}

	public void sendArray(byte[] b) throws IOException{
		int len;
		if(b == null) send(NULL_OBJECT);
		else if((len = b.length) == 0) send(EMPTY_OCTET_STR);
		else{
			sendObj(OCTET_STRING, len);
			send(b, 0, len);
			}
		}

	public void sendArray(byte[] b, int start, int len)
		throws IOException{
		if(b == null) send(NULL_OBJECT);
		else if(len == 0) send(EMPTY_OCTET_STR);
		else{
			sendObj(OCTET_STRING, len);
			send(b, start, len);
			}
		}

/**
Fetches and validates an integer encoded by {@link #sendInt}.
Small values are held in the header byte itself; otherwise the
low four bits of the header give the length of the magnitude
which follows and bit 0x10 marks a negative value.
*
@return the decoded integer
@throws IOException on a bad header or read failure
*
*/
	public int readInt() throws IOException{
		int i = read();
		if(i <= 0x7f) return i;
		if(i >= 0xc0) return i | 0xffffffc0;
		// A header 0x80 to 0x9f with a low nibble up to 4 is followed by that many magnitude
		// bytes. For example, 0x92 with a two-byte 300 reads as -300.
		if((i & 0xe0) == POST && (i & 0x0f) <= 4){
			int j = read(i & 0x0f);
			if((i & 0x10) == 0) return j;
			else return -j;
			}
		throw BadData;
		}

	public byte[] readArray() throws IOException{
		int i = read();
		switch(i){
			case OCTET_STRING:
			case EMPTY_OCTET_STR:
				// Both give the shared static empty array, so a caller writing into it would
				// change every empty value.
				return empty;
			case NULL_OBJECT:
				return null;
			}
		// Headers 0xa1 to 0xa4 carry, in the low 3 bits, the byte length of the length field.
		if(i >= GET + OCTET_STRING + 1 && i <= GET + OCTET_STRING + 4)
			return readBytes(read(i & 7));
		throw BadData;
		}

/**
Sends a string as an octet string, converted with the
encoder when one is set.
*
@param str the string to send
*
*/
	protected void sendContent(String str) throws IOException{
		if(encoder == null || str == null) sendArray(str);
		else sendArray(str.getBytes(encoder));
		}

/**
Reads an octet string and converts it with the encoder when
one is set, falling back to the default conversion when the
encoded result is empty.
*
*/
	protected String readString() throws IOException{
		String str;
		byte[] b = readArray();
		if(b == null) return null;
		// An empty result from the encoder falls back to newString().
		if(encoder != null && b.length > 0)
			if((str = new String(b, encoder)).length() > 0)
				return str;
		return newString(b);
		}

/**
Reports the exception to the watcher, if any, and rethrows
it as a SQLException.
*
@param e the exception encountered
@throws SQLException always
*
*/
	protected void onException(Exception e) throws SQLException{
		if(watcher != null) watcher.update(null, e);
		if(e instanceof SQLException) throw ((SQLException)e);
		throw new SQLException(e.toString());
		}

	private static String[] nsType = {
		"Object",
		"Distinct",
		"Struct",
		"Array",
		"Blob",
		"Clob",
		"Ref"
		};

	protected final static int GET = 0x00;
	protected final static int POST = 0x80;
	protected final static int INFO = 0x10;

	protected final static int SQL = 0x20;
	/**
	 * These give EXEC 0x30, FETCH 0x40 and META 0x60. A request adds its subcode, as in FETCH +
	 * ROWS = 0x45.
	 */
	protected final static int EXEC = SQL + INFO;
	protected final static int FETCH = SQL * 0x02;
	protected final static int META = SQL * 0x03;

	protected final static int BLOB = OCTET_STRING + 0x20;
	protected final static int CLOB = OCTET_STRING + 0x28;

	protected final static int CLOSE = 0x00;
	protected final static int ERROR = 0x01;
	protected final static int MORE = 0x02;
	protected final static int DATA = 0x03;
	protected final static int SID = 0x04;

	protected final static int IN = 0x00;
	protected final static int OUT = 0x01;
	protected final static int COL = 0x02;
	protected final static int CLRP = 0x03;

    protected final static int MAX = 0x04;
	protected final static int ROWS = 0x05;
	protected final static int ESC = 0x06;
	protected final static int QTO = 0x07;
	protected final static int CAT = 0x08;
	protected final static int CANCL = 0x09;
	protected final static int BATCH = 0x0a;

	protected final static int POS = 0x01;
	protected final static int ABS = 0x03;
	protected final static int REL = 0x04;
	protected final static int PUT = 0x06;

	protected final static int TRANS = 0x01;
	protected final static int ROLBK = 0x02;
	protected final static int COMMT = 0x03;
	protected final static int WRITE = 0x04;
	protected final static int TISOL = 0x05;

	protected final static int UPD = 0x06;
	protected final static int DEL = 0x07;
	protected final static int INS = 0x08;

	protected final static int QUERY = 0x00;
	protected final static int PREP = 0x01;
	protected final static int NAT = 0x02;
	protected final static int CSR = 0x03;
	/**
	 * Codes 2000 and up index nsType by i - 2000, so 2003 gives "Array".
	 */
	protected static SQLException noSupport(int i){
		return new SQLException(i < 2000 ? "Type mapping not supported" :
			"Unsupported data type: " + nsType[i - 2000]);
		}

	protected static IOException NotIDSS
		= new IOException("Remote host is not an IDS Server");
	protected static IOException BadData
		= new IOException("Bad data type (possible bad network link)");
	public static byte[] empty = new byte[0];

/**
Starts a client request. Within a session the request header
is followed by the session id.
*
@param method the request code
@throws IOException if the socket is closed or on write failure
*
*/
	protected void request(int method) throws IOException{
		if(closed) throw new IOException("Socket closed");
		// The header is 0xa5 followed by the method byte. Within a session the method is SID, then
		// the session id, then the real method.
		if(sid == -1) send(CLIENT_REQUEST << 8 | method, 2);
		else{
			send(CLIENT_REQUEST << 8 | SID, 2);
			sendInt(sid);
			send(method);
			}
		}

/**
Flushes the pending request and reads the reply status, which
is either an IDS server reply or an HTTP status line.
*
@param response the accepted response code besides 200
@return true for 200, false for the accepted code
@throws SQLException for any other response code
@throws IOException if the remote host is not an IDS Server
or on read failure
*
*/
	protected boolean verify(int response)
		throws IOException, SQLException{
		flushOutput();
		// Peeking tells a native reply apart from an HTTP status line without consuming it.
		if(peek() == SERVER_REPLY){
			read();      //SERVER_REPLY
			int code = readInt();
			String str = readString();
			if(code == 200) return true;
			if(code == response) return false;
			throw error(str, code);
			}
		String str = readLn();
		if(str.startsWith("HTTP/") || str.startsWith("Status:")){
			// "HTTP/1.0 404 Not Found" becomes "404 Not Found"; the code comes from the first
			// three characters.
			str = str.substring(str.indexOf(' ') + 1);
			int code;
			if((code = Integer.parseInt(str.substring(0, 3))) == 200) return true;
			if(code == response) return false;
			// Other codes skip the headers up to the blank line and read the message as an octet
			// string. For 503 and 403 it is the text after the code.
			if(code != 503 && code != 403){
				while(readLn().length() != 0);
				str = readString();
				}
			else str = str.substring(4);
			throw error(str, code);
			}
		throw NotIDSS;
		}

/**
Converts messages from the server, including their state
and error codes, into chained SQLExceptions, or SQLWarnings
when the response code is 0.
*
@param str the content of a server failure message
@param response the response code
@return the first exception of the chain
*
*/
	protected SQLException error(String str, int response){
		boolean warn = response == 0;
		int j, a, i, k = 0;
		SQLException ex, e = null;
		while((j = str.length()) > 0){
			// Messages are split at "\n[". "[S1000] Syntax error (102)" gives state S1000, text
			// "Syntax error" and code 102.
			if((i = str.indexOf("\n[")) < 1) i = j;
			else j = i + 1;
			String s = str.substring(0, i);
			str = str.substring(j);
			a = s.indexOf(']');
			if(s.charAt(0) != '[' || a < 1) a = 1;
			String state = s.substring(1, a);
			j = 0;
			// A trailing " (n)" that is not a number is left in the text, and the code stays 0.
			if((k = s.lastIndexOf(" (")) > 0 && s.charAt(--i) == ')'){
				try{
					j = Integer.parseInt(s.substring(k + 2, i));
					s = s.substring(0, k);
					}
				catch(NumberFormatException e1){}
				}
			if(a > 1) s = s.substring(a + 1).trim();
			ex = warn ? new SQLWarning(s, state, j) :
				new SQLException(s, state, j);
			if(e == null) e = ex;
			else e.setNextException(ex);
			}
		// An empty message still yields an exception, so callers never get null.
		if(e == null) e = new SQLException();
		return e;
		}

/**
Sends a request with an optional int value (none when negative)
and reads its reply.
*
*/
	protected void option(int method, int value) throws SQLException{
		try{
			synchronized(lock){
				request(method);
				if(value >= 0) sendInt(value);
				verify(200);
				}
			}
		catch(IOException e){
			onException(e);
			}
		}

/**
Sends a request with an optional string (none when null) and
reads its reply, then the string that follows when answer is set.
*
*/
	protected String option(int method, String value, boolean answer)
		throws SQLException{
		try{
			synchronized(lock){
				request(method);
				if(value != null) sendContent(value);
				verify(200);
				return answer ? readString() : null;
				}
			}
		catch(IOException e){
			onException(e);
			}
		return null;
		}

	protected SQLWarning getError() throws SQLException{
		try{
			SQLWarning e;
			String str;
			synchronized(lock){
				request(ERROR);
				verify(200);
				if((str = readString()) == null) return null;
				// error() with response 0 builds SQLWarnings, so the cast holds.
				e = (SQLWarning)error(str, 0);
				}
			return e;
			}
		catch(IOException e){
			onException(e);
			}
		return null;
		}

	protected void close()
		throws SQLException{
		try{
			synchronized(lock){
				// No close request is sent once this socket or the one owning the shared lock is
				// closed.
				if(!closed && !lock.closed){
					request(POST + CLOSE);
					// closed is set before verify(), so a failed reply does not lead to a second
					// close request.
					closed = true;
					verify(CLOSE);
					closeSocket();
					}
				}
			}
		catch(IOException e){
			closeSocket();
			onException(e);
			}
		}

		protected void finalize() throws Throwable{
			close();
			}

}
