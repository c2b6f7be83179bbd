/*
 * Stand-in: the key class a client of the stand-in IDS Server names with
 * SSLContext.setKeyClass("idsserver.ServerKey"). It reads the public RSA key
 * from the certificate in stubs/server.p12 and serves it as the DER
 * SEQUENCE{modulus, exponent} that j102.security.RSA reads. It also makes the
 * JSSE SSLv3 server sockets, with that key pair, of the stand-in and the SSL tests.
 */
package idsserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class ServerKey extends InputStream
{
    public static final String STORE = "/server.p12", ALIAS = "server";
    public static final char[] PASSWORD = "idsserver".toCharArray();

    private final InputStream der;

    public ServerKey() throws Exception
    {
        RSAPublicKey key = (RSAPublicKey) keyStore().getCertificate(ALIAS).getPublicKey();
        der = new ByteArrayInputStream(sequence(key.getModulus(), key.getPublicExponent()));
    }

    /** The DER SEQUENCE of the given INTEGERs. */
    public static byte[] sequence(BigInteger... values)
    {
        byte[] body = new byte[0];
        for (BigInteger v : values)
            body = concat(body, integer(v));
        return concat(header(0x30, body.length), body);
    }

    public static KeyStore keyStore() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = ServerKey.class.getResourceAsStream(STORE))
        {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    /** A JSSE server socket on a loopback port that speaks SSLv3 alone, with this key pair and the given suites. */
    public static SSLServerSocket sslServerSocket(int port, String... suites) throws Exception
    {
        // SSLv3 and its suites are off by default in the JDK
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore(), PASSWORD);
        SSLContext ctx = SSLContext.getInstance("SSLv3");
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory()
            .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ss.setEnabledProtocols(new String[] { "SSLv3" });
        ss.setEnabledCipherSuites(suites);
        return ss;
    }

    public int read() throws IOException
    {
        return der.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return der.read(b, off, len);
    }

    private static byte[] integer(BigInteger v)
    {
        byte[] b = v.toByteArray();
        return concat(header(0x02, b.length), b);
    }

    private static byte[] header(int tag, int len)
    {
        if (len < 0x80)
            return new byte[] { (byte) tag, (byte) len };
        return new byte[] { (byte) tag, (byte) 0x82, (byte) (len >> 8), (byte) len };
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
