package j102.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
Socket carries the bytes of an IDS Server link: buffered
writes of bytes, big-endian integers and object headers, and
reads of the same. Sockets made with newSocket share the link
of the socket they are given.
*
*/

public class Socket{

	protected InputStream in;
	protected OutputStream out;
	protected java.net.Socket link;
	protected String host;
	protected int port;
	protected String keyClass;
	private int io;

/**
@param io the size of the read and write buffers
*
*/
	protected Socket(int io){
		this.io = io;
		}

/**
Opens a link to the server, through j102.ssl when the
server's key class is named.
*
*/
	protected void openSocket(String host, int port, String keyClass)
		throws IOException{
		this.host = host;
		this.port = port;
		this.keyClass = keyClass;
		link = new java.net.Socket(host, port);
		InputStream i = link.getInputStream();
		OutputStream o = link.getOutputStream();
		if(keyClass != null){
			j102.ssl.SSLContext ctx = j102.ssl.SSLContext.getStaticSession() != null ?
				j102.ssl.SSLContext.getStaticContext() :
				j102.ssl.SSLContext.getDefaultContext();
			ctx.setKeyClass(keyClass);
			j102.ssl.SSLSocket ssl = new j102.ssl.SSLSocket(i, o, ctx);
			i = ssl.getInputStream();
			o = ssl.getOutputStream();
			}
		in = new BufferedInputStream(i, io);
		out = new BufferedOutputStream(o, io);
		}

/**
Takes over the link of the socket given when busy is set;
otherwise opens a link of its own to the same server.
*
*/
	protected void newSocket(Socket lock, boolean busy) throws IOException{
		if(busy){
			in = lock.in;
			out = lock.out;
			}
		else openSocket(lock.host, lock.port, lock.keyClass);
		}

	protected void closeSocket(){
		try{
			if(link != null) link.close();
			}
		catch(IOException e){ }
		}

	public void send(int b) throws IOException{
		out.write(b);
		}

	public void send(int value, int bytes) throws IOException{
		while(bytes-- > 0) out.write(value >> (bytes << 3));
		}

	public void send(byte[] b, int off, int len) throws IOException{
		out.write(b, off, len);
		}

	public void send(String s) throws IOException{
		int n = s.length();
		for(int i = 0; i < n; i++) out.write(s.charAt(i));
		}

/**
Sends an object header, type plus the byte length of n,
followed by n itself.
*
*/
	public void sendObj(int type, int n) throws IOException{
		int bytes = 1;
		while(bytes < 4 && (n >>> (bytes << 3)) != 0) bytes++;
		send(type + bytes);
		send(n, bytes);
		}

	public void flushOutput() throws IOException{
		out.flush();
		}

	public int read() throws IOException{
		int b = in.read();
		if(b < 0) throw new EOFException("Connection closed by the server");
		return b;
		}

	public int read(int bytes) throws IOException{
		int r = 0;
		while(bytes-- > 0) r = (r << 8) | read();
		return r;
		}

	public byte[] readBytes(int len) throws IOException{
		byte[] b = new byte[len];
		for(int i = 0, n; i < len; i += n){
			if((n = in.read(b, i, len - i)) < 0)
				throw new EOFException("Connection closed by the server");
			}
		return b;
		}

	protected int peek() throws IOException{
		in.mark(1);
		int b = read();
		in.reset();
		return b;
		}

	protected String readLn() throws IOException{
		StringBuffer s = new StringBuffer();
		for(int c; (c = read()) != '\n'; )
			if(c != '\r') s.append((char)c);
		return s.toString();
		}

	public String newString(byte[] b){
		char[] c = new char[b.length];
		for(int i = 0; i < b.length; i++) c[i] = (char)(b[i] & 0xff);
		return new String(c);
		}
	}
