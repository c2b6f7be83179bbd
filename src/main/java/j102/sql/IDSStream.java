package j102.sql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
IDSStream sends the data of a stream parameter when the server
asks for it, and reads a LOB as a stream.
*
*/

public class IDSStream extends InputStream{

	private IDSSocket sock;
	private InputStream value;
	private int len, unicode;
	private IDSLob lob;
	private int action;
	private long pos = 1;
	private byte[] buf = IDSSocket.empty;
	private int bPos;

	protected static final int CHUNK = 4096;

/**
A stream parameter.
*
@param len its length in bytes, 0 if unknown
@param unicode 0 binary, 1 ASCII, 2 two bytes a character
*
*/
	protected IDSStream(IDSSocket sock, InputStream value, int len, int unicode){
		this.sock = sock;
		this.value = value;
		this.len = len;
		this.unicode = unicode;
		}

/**
A stream over a LOB: action BLOB reads bytes, CLOB characters.
*
*/
	protected IDSStream(IDSLob lob, int action){
		this.lob = lob;
		this.action = action;
		}

/**
Sends the data as octet strings of at most CHUNK bytes, then
FLUSH_STREAM. Unicode text goes out through the socket's
encoder like any other string.
*
*/
	protected void sendData() throws IOException{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] b = new byte[CHUNK];
		int left = len > 0 ? len : Integer.MAX_VALUE;
		for(int n; left > 0 && (n = value.read(b, 0, Math.min(left, CHUNK))) > 0; left -= n){
			if(unicode == 2) all.write(b, 0, n);
			else sock.sendArray(b, 0, n);
			}
		if(unicode == 2){
			String s = new String(all.toByteArray(), "UTF-16BE");
			for(int i = 0; i < s.length(); i += CHUNK)
				sock.sendContent(s.substring(i, Math.min(s.length(), i + CHUNK)));
			}
		sock.send(IDSSocket.FLUSH_STREAM);
		}

	public int read() throws IOException{
		if(bPos >= buf.length && !more()) return -1;
		return buf[bPos++] & 0xff;
		}

	public int read(byte[] b, int off, int n) throws IOException{
		if(bPos >= buf.length && !more()) return -1;
		n = Math.min(n, buf.length - bPos);
		System.arraycopy(buf, bPos, b, off, n);
		bPos += n;
		return n;
		}

	private boolean more() throws IOException{
		try{
			if(lob == null || pos > lob.length()) return false;
			Object o = lob.read(pos, CHUNK, action);
			buf = o instanceof String ? ((String)o).getBytes("ISO-8859-1") : (byte[])o;
			}
		catch(SQLException e){
			throw new IOException(e.getMessage());
			}
		if(buf == null || buf.length == 0) return false;
		pos += buf.length;
		bPos = 0;
		return true;
		}
	}
