package j102.ssl;

import java.math.BigInteger;
import j102.security.ElGamal;
import j102.security.MessageDigest;
import j102.security.RSA;
import j102.security.SecureRandom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

/**
 * An SSLSocket wraps an InputStream and an OutputStream (presumably those of a standard Socket),
 * implementing the client side of the SSLv3 protocol.
 * 
 * @see j102.ssl.SSLContext
 * @see j102.ssl.SSLException
 */
public class SSLSocket {
  protected SSLInputStream sin;
  protected SSLOutputStream sout;

  protected byte[] sid;
  protected byte[] c_rand;
  protected byte[] s_rand;

  protected MessageDigest md5 = SSLContext.newMD5(), sha = SSLContext.newSHA();
  protected ElGamal eg;
  protected RSA rsa;

  private static byte[] compr = { 1, 0 };
  private static SecureRandom sRandom;

  // Protocol declarations
  protected static final int
    CHANGE_CS = 0x14, ALERT = 0x15, HANDSHAKE = 0x16, APP_DATA = 0x17,

    any_handshake = -1, hello_request = 0x00, client_hello = 0x01,
    server_hello = 0x02, certificate = 0x0B, server_key_exchange = 0x0C,
    certificate_request = 0x0D, server_hello_done = 0x0E,
    certificate_verify = 0x0F, client_key_exchange = 0x10,
    finished = 0x14;

  protected static byte[] pad_1 = new byte[ 48 ];
  protected static byte[] pad_2 = new byte[ 48 ];
  protected static byte[] sender_client = { 0x43, 0x4C, 0x4E, 0x54 };
  protected static byte[] sender_server = { 0x53, 0x52, 0x56, 0x52 };

  static {
    for ( int i = 0; i < 48; i++ )
      pad_1[ i ] = (byte) 0x36;
    for ( int i = 0; i < 48; i++ )
      pad_2[ i ] = (byte) 0x5C;

    sRandom = new SecureRandom( SecureRandom.getSeed( 20 ) );
  }

  /**
   * Wrap the given InputStream and OutputStream with SSL appropriate for the given context and
   * perform the handshake.  This implementation does not support client based authentication.
   * 
   * @param in
   *          InputStream.
   * @param out
   *          OutputStream.
   * @param ctx
   *          SSLContext with negotiations and decisions.
   * @see j102.ssl.SSLException
   */
  public SSLSocket( InputStream in, OutputStream out, SSLContext ctx )
      throws IOException {
    sin = new SSLInputStream( this, in );
    sout = new SSLOutputStream( this, out );
    sid = ctx.sessionID();
    c_rand = createRandom();

    byte[] ciphers = ctx.getCipherSuites();
    byte[] s_sid;

    // SSL Record Header is already in place, the client_hello
    // starts at offset 5
    sout.setContentType( HANDSHAKE );

    sout.write( client_hello ); // type:

    sout.write( ( ( 0x02 + 0x20 ) + ( 01 + sid.length ) +
        ( 0x02 + ciphers.length ) + 0x02 ), 3 ); // length:

    sout.write( getVersion(), 2 );//version:

    sout.write(c_rand); //random: // 32 bytes

    sout.write(sid, 1); //session_id: // 1..32 bytes

    sout.write(ciphers, 2); //cipher_suites: // 2+ bytes

    sout.write(compr); // 2 bytes

    // Force transmission
    sout.flush();

    // Read server's hello

    s_sid = getServerHello(ctx);

    // An empty session ID only means the server keeps no session
    if (s_sid.length > 0 && equals(s_sid, sid)) {
      // Resumed session: reuse the pre-master secret
      ctx.setPreMaster(null, c_rand, s_rand);

    } else {
      if (ctx.is_sts)
        throw new SSLException("Static session expired");

      sid = s_sid;
      ctx.setSID(sid);

      // New session

      // Obtain server information
      getSecret(ctx);
    }

    // Swap to cipher_spec
    sout.setContentType(CHANGE_CS);
    sout.write(1);
    sout.flush();
    sout.setCipher(ctx);

    byte[] master = ctx.masterSecret();
    MessageDigest lmd5, lsha;

    try {
      lmd5 = (MessageDigest) md5.clone();
      lsha = (MessageDigest) sha.clone();

    } catch (CloneNotSupportedException e) {
      throw new RuntimeException("Failed to clone MessageDigest");
    }

    // Force client finished message for new sessions
    if (sid == s_sid)
      sendFinished(lmd5, lsha, master);

    int cs = sin.read();

    if ((sin.getContentType() != CHANGE_CS) && (cs != 1))
      onException(CHANGE_CS, 1);

    // Swap to cipher_spec
    sin.setCipher(ctx);

    if (sid == s_sid) {
      // Verify server finished message
      readFinished(md5, sha, master);

    } else {
      // Verify server finished message
      readFinished(lmd5, lsha, master);
      // Second client finished message (if not new session)
      sendFinished(md5, sha, master);
    }

    // Application data from now on
    sout.setContentType(APP_DATA);
  }

  /**
   * Wrap a Socket.
   * 
   * @see #SSLSocket(InputStream,OutputStream,SSLContext)
   */
  public SSLSocket( Socket s, SSLContext ctx ) throws IOException {
    this( s.getInputStream(), s.getOutputStream(), ctx );
  }

  /**
   * Wrap a Socket with default context.
   * 
   * @see #SSLSocket(InputStream,OutputStream,SSLContext)
   */
  public SSLSocket( Socket s ) throws IOException {
    this( s, new SSLContext() );
  }

  /**
   * Returns the current protocol version.  This always returns version 3.0.
   */
  public int getVersion() {
    return 0x0300;
  }

  // Protocol Helpers

  /**
   * Wait for a wanted Handshake packet.
   * 
   * @return Length of remaining packet.
   */
  protected int wait_for(int want) throws IOException {
    int h;

    do {
      h = sin.read();

      if (sin.getContentType() != HANDSHAKE)
        onException(HANDSHAKE, want);

    } while (h == hello_request);

    if ((h != want) && (want != any_handshake))
      onException(HANDSHAKE, want);

    return sin.read(3);
  }

  private byte[] getServerHello(SSLContext ctx) throws IOException {
    wait_for(server_hello);
    sin.read(2); // version

    // Server's random
    s_rand = sin.readBytes(32);

    byte[] s_sid = sin.readArray(1);

    short cipher_suite = (short) sin.read(2);

    if (!ctx.findCipherSuite(cipher_suite))
      onException(-HANDSHAKE, server_hello);

    ctx.setCipherSuite(cipher_suite);

    sin.read(); // compression

    return s_sid;
  }

  private void getSecret(SSLContext ctx) throws IOException {
    int kt = (ctx.keyType() == 1) ? 1 : 0;

    // Server key exchange parameters
    BigInteger generator = null;
    BigInteger p = null;
    BigInteger pub = null;

    int msg;

    do {
      msg = sin.read();
      sin.read(3); // length

      switch (msg) {
      case server_key_exchange:

        // Start of the signed parameters
        int l1 = sin.iPos;

        p = readInteger(2);
        generator = readInteger(2);

        if (kt == 0)
          pub = readInteger(2);

        // Verify the signature over both randoms and the parameters
        switch (ctx.authType()) {
        case CipherSuite.RSA:
          rsa = new RSA(ctx.keyClass);
          rsa.reset();
          rsa.update(c_rand);
          rsa.update(s_rand);
          rsa.update(sin.iBuf, l1, sin.iPos - l1);

          if (!rsa.verify(sin.readArray(2)))
            onException(-HANDSHAKE, server_key_exchange);

          if (kt != 0)
            rsa = new RSA(p, generator);

          break;

        case CipherSuite.ELGAMAL:
          eg = new ElGamal(ctx.keyClass);
          eg.reset();
          eg.update(c_rand);
          eg.update(s_rand);
          eg.update(sin.iBuf, l1, sin.iPos - l1);

          if (!eg.verify(sin.readArray(2)))
            onException(-HANDSHAKE, server_key_exchange);

          break;
        }
        break;

      case server_hello_done:
        break;

      // Certificate is skipped
      case certificate:
        sin.readBytes(sin.read(3));
        break;

      // Client certificate request
      case certificate_request:
        sin.readArray(1); // certificate types
        sin.readBytes(sin.read(2)); // certificate authorities
        // Disclose no_certificate
        sout.setContentType(ALERT);
        sout.write(1);
        sout.write(41); // no_certificate
        sout.flush();
        break;

      default:
        onException(HANDSHAKE, server_hello_done);
      }

    } while (msg != server_hello_done);

    if (kt != 0) {
      // Generate secret
      byte[] master = new byte[ 48 ];
      sRandom.nextBytes(master);
      master[ 0 ] = (byte) 3;
      master[ 1 ] = (byte) 0;

      // Handshake

      if (rsa == null)
        rsa = new RSA(ctx.keyClass);

      byte[] export = getBytes(rsa.pkcs1enc(master));

      sout.setContentType(HANDSHAKE);
      sout.write(client_key_exchange);
      sout.write(export.length, 3);
      sout.write(export);
      sout.flush();

      ctx.setPreMaster(master, c_rand, s_rand);

    } else {
      // DH key exchange
      byte[] x = new byte[ ( p.bitLength() - 1 + 7 ) / 8 ];
      sRandom.nextBytes(x);

      BigInteger px = new BigInteger(x);

      SSLContext.clear(x);

      x = getBytes(generator.modPow(px, p));

      sout.setContentType(HANDSHAKE);
      sout.write(client_key_exchange);
      sout.write(x.length + 2, 3);
      sout.write(x, 2);
      sout.flush();

      ctx.setPreMaster(getBytes(pub.modPow(px, p)), c_rand, s_rand);
    }
  }

  private void readFinished(MessageDigest md5, MessageDigest sha,
      byte[] master) throws IOException {
    byte[] serv_md5 = getHash(md5, sender_server, master, 48);
    byte[] serv_sha = getHash(sha, sender_server, master, 40);

    // Wait for Server finished message
    wait_for(finished);

    if (!equals(serv_md5, sin.readBytes(16)))
      onException(-HANDSHAKE, finished);

    if (!equals(serv_sha, sin.readBytes(20)))
      onException(-HANDSHAKE, finished);
  }

  private void sendFinished(MessageDigest md5, MessageDigest sha,
      byte[] master) throws IOException {
    byte[] serv_md5 = getHash(md5, sender_client, master, 48);
    byte[] serv_sha = getHash(sha, sender_client, master, 40);

    // Client finished message
    sout.setContentType(HANDSHAKE);
    sout.write(finished);
    sout.write(36, 3); // length of the following hashes
    sout.write(serv_md5);
    sout.write(serv_sha);
    sout.flush();
  }

  // Infrastructure

  protected BigInteger readInteger( int l ) throws IOException {
    int len = sin.read( l );
    byte[] b = new byte[ len + 1 ];

    sin.readBytes( b, 1, len );
    b[ 0 ] = 0;

    return new BigInteger( b );
  }

  protected static byte[] getBytes( BigInteger b ) {
    byte[] tmp = b.toByteArray();

    if ( tmp[ 0 ] == 0 ) {
      byte[] b2 = new byte[ tmp.length - 1 ];
      System.arraycopy( tmp, 1, b2, 0, b2.length );
      tmp = b2;
    }

    return tmp;
  }

  protected static byte[] getHash( MessageDigest dg, byte[] sender,
                                byte[] M, int pad_size ) {
    dg.update( sender );
    dg.update( M );
    dg.update( pad_1, 0, pad_size );
    byte[] hash = dg.digest(); // reset() implied

    dg.update( M );
    dg.update( pad_2, 0, pad_size );
    dg.update( hash );
    return dg.digest();
  }

  public static boolean equals( byte[] b1, byte[] b2 ) {
    if ( b1.length != b2.length )
      return false;

    int i = b1.length;
    while ( i-- > 0 ) {
      if ( b1[ i ] != b2[ i ] )
        return false;
    }

    return true;
  }

  // Infrastructure

  public static byte[] createRandom() {
    byte[] rand = new byte[ 32 ];
    int save = (int) ( ( new Date() ).getTime() / 1000 );
    sRandom.nextBytes( rand );
    rand[ 3 ] = (byte) ( save & 0xFF );
    rand[ 2 ] = (byte) ( ( save >> 8 ) & 0xFF );
    rand[ 1 ] = (byte) ( ( save >> 16 ) & 0xFF );
    rand[ 0 ] = (byte) ( ( save >> 24 ) & 0xFF );

    return rand;
  }

  /**
   * Close the socket.
   */
  public void close() throws IOException {
    sin.close();
    sout.close();
  }

  /**
   * Get an SSL based input stream.
   */
  public InputStream getInputStream() {
    return sin;
  }

  /**
   * Get an SSL based output stream.
   */
  public OutputStream getOutputStream() {
    return sout;
  }

  protected static String whatHandshake( int m ) {
    switch ( m ) {
    case client_hello:
      return "client_hello";

    case server_hello:
      return "server_hello";

    case certificate:
      return "certificate";

    case server_key_exchange:
      return "server_key_exchange";

    case certificate_request:
      return "certificate_request";

    case server_hello_done:
      return "server_hello_done";

    case certificate_verify:
      return "certificate_verify";

    case client_key_exchange:
      return "client_key_exchange";

    case finished:
      return "finished";

    }

    return "<Invalid Handshake Type>";
  }

  protected static String whatAlert( int m ) {
    switch ( m ) {
    case 0:
      return "close_notify";

    case 10:
      return "unexpected_message";

    case 20:
      return "bad_record_mac";

    case 30:
      return "decompression_failure";

    case 40:
      return "handshake_failure";

    case 41:
      return "no_certificate";

    case 42:
      return "bad_certificate";

    case 43:
      return "unsupported_certificate";

    case 44:
      return "certificate_revoked";

    case 45:
      return "certificate_expired";

    case 46:
      return "certificate_unknown";

    case 47:
      return "illegal_parameter";
    }

    return "<Invalid Alert Type>";
  }

  protected static String whatProtocol( int type, int msg ) {
    switch ( type ) {
    case ALERT:
      return "Alert(" + whatAlert( msg ) + ')';

    case CHANGE_CS:
      return "Change_cipher_spec";

    case HANDSHAKE:
      return "Handshake(" + whatHandshake( msg ) + ')';

    case APP_DATA:
      return "Application_data";

    }

    return "<Invalid SSL Record>";
  }

  protected void onException( int expType, int expMsg ) throws SSLException {
    if ( expType > 0 ) {
      String err = "Expecting " + whatProtocol( expType, expMsg ) +
          ", received ";

      int type = sin.getContentType();
      int idx = ( type == ALERT ) ? 1 : 0;
      int msg = sin.iBuf[ idx ];

      err += whatProtocol( type, msg );
      throw new SSLException( err );
    }

    throw new SSLException( "SSL " +
                        whatProtocol( -expType, expMsg ) );
  }
}
