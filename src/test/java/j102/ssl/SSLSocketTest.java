/*
 * Tests the j102.ssl client against the JDK's own SSLv3 server. Most tests start an upper-casing
 * echo server for one suite, connect with an SSLSocket over an SSLContext built for the matching
 * suite, and compare the line that comes back. The client names a suite one way and JSSE another,
 * so SUITES pairs the two names. Beyond plain data, the tests cover session resumption (from the
 * same context, from a session file and from the static context), handshake failures, a relay that
 * alters one record, a stream that hands records over in two-byte pieces, and the CipherSuite
 * tables.
 */
package j102.ssl;

import static org.junit.Assert.*;

import idsserver.ServerKey;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;
import java.util.Arrays;
import javax.net.ssl.SSLServerSocket;
import org.junit.Test;

public class SSLSocketTest
{
    static
    {
        // without this the JDK's server will not resume a session made without extensions
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
    }

    /** A JSSE SSLv3 server for one suite that echoes each line back in upper case. */
    static ServerSocket server(String suite) throws Exception
    {
        // Port 0 takes any free port; callers read it back with getLocalPort.
        ServerSocket ss = ServerKey.sslServerSocket(0, suite);
        // Daemon accept loop: closing the returned ServerSocket makes accept throw, which ends the
        // loop quietly, and each accepted link gets a thread of its own.
        Thread t = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket s = ss.accept();
                    new Thread(() -> {
                        try (s)
                        {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                            // Echoes line by line until the client closes; a handshake or read
                            // failure only ends that link's thread.
                            for (String line; (line = in.readLine()) != null; )
                                out.println(line.toUpperCase());
                        }
                        catch (IOException e) {}
                    }).start();
                }
            }
            catch (IOException e) {}
        });
        t.setDaemon(true);
        t.start();
        return ss;
    }

    /**
     * Opens a fresh TCP link, runs the client on it, sends one newline-ended line and reads one
     * line back, so a handshake failure or alert surfaces here as an IOException.
     */
    static String echo(int port, SSLContext ctx, String text) throws IOException
    {
        try (Socket s = new Socket("localhost", port))
        {
            SSLSocket ssl = new SSLSocket(s, ctx);
            OutputStream out = ssl.getOutputStream();
            out.write((text + "\n").getBytes());
            out.flush();
            return new BufferedReader(new InputStreamReader(ssl.getInputStream())).readLine();
        }
    }

    /**
     * Wraps the checked SSLException so the context can be built inside expressions; the key class
     * can be replaced afterwards, as handshakeErrors does with OtherKey.
     */
    static SSLContext context(String suite)
    {
        SSLContext ctx = new SSLContext();
        try
        {
            ctx.addCipherSuite(suite);
        }
        catch (SSLException e)
        {
            throw new AssertionError(e);
        }
        ctx.setKeyClass("idsserver.ServerKey");
        return ctx;
    }

    /**
     * Each row holds the suite name CipherSuite and SSLContext accept, then the JSSE name the
     * server is given.
     */
    private static final String[][] SUITES = {
        { "RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA" },
        { "RSA_WITH_DES_CBC_SHA", "SSL_RSA_WITH_DES_CBC_SHA" },
        { "RSA_WITH_DES40_CBC_SHA", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA" },
        { "RSA_WITH_NULL_SHA", "SSL_RSA_WITH_NULL_SHA" },
        { "DH_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA" },
        { "DH_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA" },
        { "DH_RSA_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA" },
        { "DH_anon_WITH_3DES_EDE_CBC_SHA", "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA" },
        { "DH_anon_WITH_DES_CBC_SHA", "SSL_DH_anon_WITH_DES_CBC_SHA" },
        { "DH_anon_WITH_DES40_CBC_SHA", "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA" },
    };

    @Test
    public void handshakeAndDataForEachStandardSuite() throws Exception
    {
        // 20000 characters is more than the 16384-byte maximum of one SSLv3 record, so this text
        // must cross at least two records in each direction.
        char[] big = new char[20000];
        Arrays.fill(big, 'x');
        for (String[] suite : SUITES)
        {
            try (ServerSocket ss = server(suite[1]))
            {
                // A new context per echo, so each call makes a full handshake rather than
                // resuming.
                assertEquals(("hello " + suite[0]).toUpperCase(), echo(ss.getLocalPort(), context(suite[0]), "hello " + suite[0]));
                assertEquals(new String(big).toUpperCase(), echo(ss.getLocalPort(), context(suite[0]), new String(big)));
            }
        }
    }

    /** The session file that new SSLContext(file) reads. */
    static File sessionFile(SSLContext ctx) throws IOException
    {
        // Each of three fields (the two-byte suite code, the session ID and the master secret) is
        // written as the byte 4, a one-byte length and the bytes; the whole body is then wrapped
        // in 0x30 and its one-byte length. For example, a 32-byte session ID becomes 4, 32 and
        // then its 32 bytes.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[] { 2, 1, 1, 2, 1, 3 });
        // High byte first: a code of 0xff07 would be written as 0xff, 0x07.
        short code = ctx.getCode();
        for (byte[] b : new byte[][] { { (byte) (code >> 8), (byte) code }, ctx.sessionID(), ctx.masterSecret() })
        {
            body.write(4);
            body.write(b.length);
            body.write(b);
        }
        File f = File.createTempFile("session", ".der");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f))
        {
            out.write(0x30);
            out.write(body.size());
            body.writeTo(out);
        }
        return f;
    }

    @Test
    public void sessionsResume() throws Exception
    {
        try (ServerSocket ss = server("SSL_RSA_WITH_DES_CBC_SHA"))
        {
            int port = ss.getLocalPort();
            SSLContext ctx = context("RSA_WITH_DES_CBC_SHA");
            // the first link stays open: a link closed without close_notify ends the server's session
            Socket first = new Socket("localhost", port);
            // Only the handshake is done on this link; afterwards ctx holds the session that the
            // later links resume.
            new SSLSocket(first, ctx);
            byte[] sid = ctx.sessionID().clone();
            // Resumption is checked through the session ID: after the second link it must equal
            // the one from the first handshake.
            assertEquals("SECOND", echo(port, ctx, "second"));
            assertArrayEquals(sid, ctx.sessionID());

            File f = sessionFile(ctx);
            // A context read from the session file must offer the same session and end up with the
            // same ID.
            SSLContext fromFile = new SSLContext(f.getPath());
            assertEquals("THIRD", echo(port, fromFile, "third"));
            assertArrayEquals(sid, fromFile.sessionID());

            // The static context takes its session file from this security property.
            Security.setProperty("ids.ssl.staticSession", f.getPath());
            assertEquals("FOURTH", echo(port, SSLContext.getStaticContext(), "fourth"));
            first.close();
        }
    }

    @Test
    public void handshakeErrors() throws Exception
    {
        try
        {
            new CipherSuite("RSA_WITH_RC4_SHA");
            fail();
        }
        catch (SSLException e)
        {
            assertEquals("Unknown cipher suite: RSA_WITH_RC4_SHA", e.getMessage());
        }
        try
        {
            // A code with no table entry fails with a message that carries no name.
            new CipherSuite((short) 0x1234);
            fail();
        }
        catch (SSLException e)
        {
            assertEquals("Unknown cipher suite.", e.getMessage());
        }

        // the server refuses every suite offered: an alert
        try (ServerSocket ss = server("SSL_RSA_WITH_3DES_EDE_CBC_SHA"))
        {
            // The server only knows 3DES and the client only offers DES, so the server answers
            // with an alert.
            echo(ss.getLocalPort(), context("RSA_WITH_DES_CBC_SHA"), "x");
            fail();
        }
        catch (IOException e)
        {
            assertEquals("SSL Alert(handshake_failure)", e.getMessage());
        }

        // a signature made with another key than the key class holds
        try (ServerSocket ss = server("SSL_DHE_RSA_WITH_DES_CBC_SHA"))
        {
            SSLContext ctx = context("DH_RSA_WITH_DES_CBC_SHA");
            // OtherKey holds a freshly generated RSA key, so checking the server's signed key
            // exchange against it fails; either the RSA layer or the handshake code may report
            // this, hence the two accepted messages.
            ctx.setKeyClass(OtherKey.class.getName());
            echo(ss.getLocalPort(), ctx, "x");
            fail();
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("RSA ") || e.getMessage().equals("SSL Handshake(server_key_exchange)"));
        }

        // a server that picks a suite the client did not offer
        try (ServerSocket raw = new ServerSocket(0))
        {
            Thread t = new Thread(() -> {
                try (Socket s = raw.accept())
                {
                    // Reads the client hello in one read of up to 512 bytes, without parsing it.
                    s.getInputStream().read(new byte[512]);
                    // 47 bytes: a 5-byte record header for a 42-byte body, then a 4-byte handshake
                    // header for 38 bytes, the 2-byte version, 32 random bytes left zero, a
                    // session ID length, 2 suite bytes and 1 compression byte.
                    byte[] hello = new byte[5 + 4 + 2 + 32 + 1 + 3];
                    byte[] head = { 0x16, 3, 0, 0, 42, 2, 0, 0, 38, 3, 0 };
                    System.arraycopy(head, 0, hello, 0, head.length);
                    // An empty session ID, then in bytes 44 and 45 a suite code the client's
                    // single-suite offer did not contain.
                    hello[43] = 0;
                    hello[44] = 0;
                    hello[45] = 0x0a;
                    s.getOutputStream().write(hello);
                    // Holds the link open until the client gives up, so the client reports the
                    // server hello itself and not a closed link.
                    s.getInputStream().read();
                }
                catch (IOException e) {}
            });
            t.start();
            echo(raw.getLocalPort(), context("RSA_WITH_DES_CBC_SHA"), "x");
            fail();
        }
        catch (SSLException e)
        {
            assertEquals("SSL Handshake(server_hello)", e.getMessage());
        }
    }

    /** Passes records between a client and the server, changing a byte of the first application data record. */
    static ServerSocket tamperingRelay(int port) throws IOException
    {
        // The client side is copied through unchanged; only the server's records are parsed, one
        // 5-byte header and its body at a time.
        ServerSocket relay = new ServerSocket(0);
        new Thread(() -> {
            try (Socket client = relay.accept(); Socket server = new Socket("localhost", port))
            {
                new Thread(() -> {
                    try
                    {
                        client.getInputStream().transferTo(server.getOutputStream());
                    }
                    catch (IOException e) {}
                }).start();
                java.io.DataInputStream in = new java.io.DataInputStream(server.getInputStream());
                OutputStream out = client.getOutputStream();
                for (boolean done = false; ; )
                {
                    byte[] head = new byte[5];
                    in.readFully(head);
                    // Body length from header bytes 3 and 4, high byte first; for example 0x00,
                    // 0x2f gives 47.
                    byte[] body = new byte[((head[3] & 0xff) << 8) | (head[4] & 0xff)];
                    in.readFully(body);
                    // Only the first application data record (type 0x17) is altered; with the NULL
                    // suite its first byte is plain data, so only the MAC check can catch the
                    // change.
                    if (head[0] == 0x17 && !done)
                    {
                        body[0] ^= 1;
                        done = true;
                    }
                    out.write(head);
                    out.write(body);
                }
            }
            catch (IOException e) {}
        }).start();
        return relay;
    }

    /** Hands the server's records on two bytes a read, each handshake record before the cipher split after its second byte. */
    static class Fragments extends java.io.FilterInputStream
    {
        /**
         * The bytes of the current record, rewritten as needed, and how many of them have been
         * handed out; a new record is read only once all are handed out.
         */
        private byte[] pending = new byte[0];
        private int at;
        /**
         * Set once a change_cipher_spec record (0x14) passes; from then on handshake records are
         * left whole.
         */
        private boolean ciphered;

        Fragments(java.io.InputStream in)
        {
            // Wrapping the source in a DataInputStream lets read use readFully for a record's
            // remaining header and body.
            super(new java.io.DataInputStream(in));
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            if (at == pending.length)
            {
                byte[] head = new byte[5];
                // A record is started with a one-byte read so that end of stream before a record
                // gives -1 rather than an exception.
                if (in.read(head, 0, 1) < 0)
                    return -1;
                ((java.io.DataInputStream) in).readFully(head, 1, 4);
                byte[] body = new byte[((head[3] & 0xff) << 8) | (head[4] & 0xff)];
                ((java.io.DataInputStream) in).readFully(body);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // A handshake record with a body over 2 bytes becomes two records: one holding the
                // first 2 bytes and one holding the rest. A 100-byte body becomes a record of 2
                // bytes and then one of 98.
                if (head[0] == 0x16 && !ciphered && body.length > 2)
                {
                    out.write(new byte[] { head[0], head[1], head[2], 0, 2, body[0], body[1] });
                    head[3] = (byte) ((body.length - 2) >> 8);
                    head[4] = (byte) (body.length - 2);
                    body = Arrays.copyOfRange(body, 2, body.length);
                }
                ciphered |= head[0] == 0x14;
                out.write(head);
                out.write(body);
                pending = out.toByteArray();
                at = 0;
            }
            // At most 2 bytes a call, so the client must assemble both headers and bodies from
            // many short reads.
            int n = Math.min(Math.min(len, 2), pending.length - at);
            System.arraycopy(pending, at, b, off, n);
            at += n;
            return n;
        }
    }

    @Test
    public void splitRecordsAndACertificateRequest() throws Exception
    {
        try (ServerSocket ss = server("SSL_RSA_WITH_3DES_EDE_CBC_SHA"))
        {
            ((SSLServerSocket) ss).setWantClientAuth(true);
            Socket s = new Socket("localhost", ss.getLocalPort());
            // The input and output are given separately, so the fragmenting stream sits under the
            // client while its output goes to the socket unchanged; with client auth wanted, the
            // server's handshake also includes a certificate request.
            SSLSocket ssl = new SSLSocket(new Fragments(s.getInputStream()), s.getOutputStream(), context("RSA_WITH_3DES_EDE_CBC_SHA"));
            ssl.getOutputStream().write("split\n".getBytes());
            ssl.getOutputStream().flush();
            assertEquals("SPLIT", new BufferedReader(new InputStreamReader(ssl.getInputStream())).readLine());
            s.close();
        }
    }

    /** A key class whose key is not the server's. */
    public static class OtherKey extends java.io.ByteArrayInputStream
    {
        /**
         * Like ServerKey, it is handed to setKeyClass by its class name; its stream holds a
         * modulus from a freshly generated RSA key pair and the public exponent 65537.
         */
        public OtherKey() throws Exception
        {
            super(ServerKey.sequence(
                ((java.security.interfaces.RSAPublicKey) java.security.KeyPairGenerator.getInstance("RSA")
                    .generateKeyPair().getPublic()).getModulus(), java.math.BigInteger.valueOf(65537)));
        }
    }

    @Test
    public void aRecordWhoseMacFailsEndsTheLink() throws Exception
    {
        // The client links to the relay, which forwards to the server and alters the server's
        // first data record.
        try (ServerSocket ss = server("SSL_RSA_WITH_NULL_SHA"); ServerSocket relay = tamperingRelay(ss.getLocalPort()))
        {
            echo(relay.getLocalPort(), context("RSA_WITH_NULL_SHA"), "x");
            fail();
        }
        catch (IOException e)
        {
            assertEquals("SSL V3.0 MAC error", e.getMessage());
        }
    }

    @Test
    public void vendorSuiteTables() throws Exception
    {
        // 0xff07 and the ElGamal suite are checked from both sides: code to name and name to code.
        CipherSuite bf = new CipherSuite((short) 0xff07);
        assertEquals("RSA_WITH_BLOWFISH_CBC_SHA", bf.suiteName());
        assertEquals("BLOWFISH", bf.cipherAlgorithm());
        assertEquals(16, bf.key_size);
        assertEquals(CipherSuite.RSA, bf.keyType());
        CipherSuite eg = new CipherSuite("DH_ELGAMAL_WITH_DES_CBC_SHA");
        assertEquals((short) 0xff04, eg.getCode());
        assertEquals(CipherSuite.ELGAMAL, eg.authType());
        assertEquals(CipherSuite.ANONYMOUS, eg.keyType());
        assertEquals("SHA", eg.macAlgorithm());
        SSLContext def = SSLContext.getDefaultContext();
        // The default context offers 0xff06 but not 0x02, nor any of the four codes in weak;
        // 0xff04 is the ElGamal suite's code checked above.
        assertTrue(def.findCipherSuite((short) 0xff06));
        assertFalse(def.findCipherSuite((short) 0x02));
        for (short weak : new short[] { 0x08, 0x09, (short) 0xff03, (short) 0xff04 })
            assertFalse(def.findCipherSuite(weak));
    }
}
