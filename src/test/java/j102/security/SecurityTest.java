/*
 * Checks the j102.security primitives against the JDK's own implementations: digests, CBC ciphers
 * and RSA padding must match java.security and javax.crypto byte for byte, and ElGamal signatures
 * are built by hand with BigInteger. The public-key tests give the verifier the class name
 * KEY_CLASS. That class serves whatever DER bytes the test last wrote into KeyStream.der, so that
 * static field is the state those tests share, and each test sets it before building RSA or
 * ElGamal. Further tests cover the ASN.1 reader, the seeded random source and the IDS provider's
 * lookups.
 */
package j102.security;

import static org.junit.Assert.*;

import idsserver.ServerKey;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Random;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class SecurityTest
{
    /** A key class: the DER bytes a test puts in KeyStream.der. */
    public static class KeyStream extends ByteArrayInputStream
    {
        static byte[] der;
        /**
         * The stream keeps the array that der held at construction, so a later assignment reaches
         * only streams made after it.
         */
        public KeyStream() { super(der); }
    }

    private static final String KEY_CLASS = KeyStream.class.getName();

    /**
     * With the same n and seed, java.util.Random always returns the same bytes, so expected values
     * built from this data can be reproduced.
     */
    private static byte[] bytes(int n, int seed)
    {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    public void digestsMatchTheJdk() throws Exception
    {
        for (String[] alg : new String[][] { { "MD5", "MD5" }, { "SHA", "SHA-1" } })
        {
            java.security.MessageDigest jdk = java.security.MessageDigest.getInstance(alg[1]);
            // The sizes straddle the 64-byte block of MD5 and SHA-1. 55 bytes is the longest
            // message whose padding and 8-byte length still fit in one block, 56 forces a second
            // block, and 64 and 65 sit on and just past a block edge.
            for (int n : new int[] { 0, 3, 55, 56, 64, 65, 200 })
            {
                byte[] data = bytes(n, n);
                MessageDigest md = MessageDigest.getInstance(alg[0]);
                // Splitting at n/3 (for n = 200, 66 bytes and then 134) feeds data across a block
                // boundary. The clone taken between the two updates must keep that partial state
                // independently of md.
                md.update(data, 0, n / 3);
                MessageDigest copy = (MessageDigest) md.clone();
                md.update(data, n / 3, n - n / 3);
                byte[] want = jdk.digest(data);
                assertArrayEquals(alg[0] + " " + n, want, md.digest());
                // Feeding the clone one byte at a time shows that single-byte and array updates
                // agree.
                for (int i = n / 3; i < n; i++)
                    copy.update(data[i]);
                assertArrayEquals(want, copy.digest());
                // reset must throw away this pending update, so digest(data) then hashes data
                // alone.
                md.update(data);
                md.reset();
                assertArrayEquals(want, md.digest(data));
            }
        }
        try
        {
            // An algorithm name the provider does not serve must raise NoSuchAlgorithmException.
            MessageDigest.getInstance("MD4");
            fail();
        }
        catch (NoSuchAlgorithmException e) {}
    }

    /**
     * Reference result: the JDK cipher in CBC mode with no padding, so the input length must be a
     * whole number of blocks; the 64-byte plaintext is.
     */
    private static byte[] jce(String alg, byte[] key, byte[] iv, byte[] data) throws Exception
    {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(alg + "/CBC/NoPadding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    private static byte[] crypt(Cipher c, byte[] iv, byte[] in)
    {
        // two calls: the IV carries across them
        ((FeedbackCipher) c).setInitializationVector(iv);
        // The output is sized for the whole input. The second call writes at offset n, the count
        // the first call returned, so the 64 bytes go through in pieces of 16 and 48.
        byte[] out = new byte[c.outBufferSize(in.length)];
        int n = c.crypt(in, 0, 16, out, 0);
        c.crypt(in, 16, in.length - 16, out, n);
        return out;
    }

    @Test
    public void cbcCiphersMatchTheJdk() throws Exception
    {
        Object[][] cases = {
            { "DES/CBC/NONE", "DES", 8 }, { "DES40/CBC/NONE", "DES", 8 },
            { "3DES/CBC/NONE", "DESede", 24 }, { "BLOWFISH/CBC/NONE", "Blowfish", 16 } };
        byte[] iv = bytes(8, 1), plain = bytes(64, 2);
        for (Object[] c : cases)
        {
            // Key lengths are 8 bytes for DES, 24 for triple DES and 16 for Blowfish. DES40 gets a
            // DES key and must give the same output as plain DES.
            byte[] key = bytes((Integer) c[2], 3);
            byte[] want = jce((String) c[1], key, iv, plain);
            Cipher enc = Cipher.getInstance((String) c[0], "IDS");
            enc.initEncrypt(new RawKey(key, null));
            assertEquals(8, enc.blockSize());
            assertArrayEquals((String) c[0], want, crypt(enc, iv, plain));
            Cipher dec = Cipher.getInstance((String) c[0], "IDS");
            dec.initDecrypt(new RawKey(key, null));
            assertArrayEquals((String) c[0], plain, crypt(dec, iv, want));
        }
        // The NULL cipher must copy the input through unchanged and return the byte count, here 5.
        Cipher nul = Cipher.getInstance("NULL/ECB/NONE", "IDS");
        nul.initEncrypt(new RawKey(new byte[0], null));
        byte[] out = new byte[5];
        assertEquals(5, nul.crypt(plain, 0, 5, out, 0));
        assertArrayEquals(Arrays.copyOf(plain, 5), out);
    }

    @Test
    public void cipherErrors() throws Exception
    {
        try
        {
            // A 16-byte key is refused by this 3DES cipher with this exact message.
            Cipher.getInstance("3DES/CBC/NONE", "IDS").initEncrypt(new RawKey(new byte[16], null));
            fail();
        }
        catch (InvalidKeyException e)
        {
            assertEquals("Not a Triple DES key.", e.getMessage());
        }
        try
        {
            Cipher.getInstance("RC4/ECB/NONE", "IDS");
            fail();
        }
        catch (NoSuchAlgorithmException e) {}
        try
        {
            // A provider name other than IDS is refused, even for an algorithm that IDS serves.
            Cipher.getInstance("DES/CBC/NONE", "SUN");
            fail();
        }
        catch (NoSuchProviderException e) {}
    }

    /** PKCS#1 block: 00 type pad.. 00 data, raised to the private exponent. */
    private static byte[] rsaBlock(RSAPrivateKey k, int type, int pad, byte[] data)
    {
        // m is one 1024-bit block, matching the key size used in the test. Byte 0 stays 0, byte 1
        // holds the type, and the pad runs from index 2 up to a zero separator in front of the
        // data. For the 36 hash bytes the pad covers indices 2 to 90, m[91] stays 0, and the data
        // fills 92 to 127.
        byte[] m = new byte[128];
        m[1] = (byte) type;
        Arrays.fill(m, 2, 128 - data.length - 1, (byte) pad);
        System.arraycopy(data, 0, m, 128 - data.length, data.length);
        // Raising to the private exponent means that the public exponent brings back exactly this
        // block, so the verifier must judge its type and padding.
        return new BigInteger(1, m).modPow(k.getPrivateExponent(), k.getModulus()).toByteArray();
    }

    @Test
    public void rsaVerifiesAndEncrypts() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        RSAPrivateKey priv = (RSAPrivateKey) kp.getPrivate();
        // Builds the public key that KeyStream will serve: a sequence of modulus, then public
        // exponent.
        KeyStream.der = ServerKey.sequence(pub.getModulus(), pub.getPublicExponent());

        byte[] data = bytes(100, 4);
        // The signed value is the 16-byte MD5 digest followed by the 20-byte SHA-1 digest, 36
        // bytes in all. NONEwithRSA signs it as given, with type-1 padding and no DigestInfo.
        byte[] hashes = new byte[36];
        System.arraycopy(java.security.MessageDigest.getInstance("MD5").digest(data), 0, hashes, 0, 16);
        System.arraycopy(java.security.MessageDigest.getInstance("SHA-1").digest(data), 0, hashes, 16, 20);
        java.security.Signature s = java.security.Signature.getInstance("NONEwithRSA");
        s.initSign(priv);
        s.update(hashes);
        byte[] sig = s.sign();

        RSA rsa = new RSA(KEY_CLASS);
        rsa.update(data);
        assertTrue(rsa.verify(sig));

        // Hashing only 99 of the 100 bytes must fail. The byte-by-byte pass that follows succeeds
        // only if verify clears what was hashed before it, which the test requires.
        rsa.update(data, 0, 99);
        assertFalse(rsa.verify(sig));
        for (byte d : data)
            rsa.update(d);
        assertTrue(rsa.verify(sig));

        // Each row holds a block type, a pad byte and the expected message. Type 1 padded with 254
        // is a padding error; type 2 is rejected for its type even when padded with 255.
        String[][] bad = { { "1", "254", "RSA padding error" }, { "2", "255", "RSA block type is not 01" } };
        for (String[] b : bad)
        {
            try
            {
                rsa.verify(rsaBlock(priv, Integer.parseInt(b[0]), Integer.parseInt(b[1]), hashes));
                fail();
            }
            catch (IOException e)
            {
                assertEquals(b[2], e.getMessage());
            }
        }

        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(javax.crypto.Cipher.DECRYPT_MODE, priv);
        byte[] secret = bytes(48, 5);
        // When the top bit of the 128-byte result is set, toByteArray adds a leading zero, giving
        // 129 bytes. The offset and length skip that byte, so the JDK cipher decrypts exactly 128
        // bytes.
        byte[] enc = rsa.pkcs1enc(secret).toByteArray();
        assertArrayEquals(secret, c.doFinal(new BigInteger(1, enc).toByteArray(), enc[0] == 0 ? 1 : 0,
                                            enc[0] == 0 ? enc.length - 1 : enc.length));
        try
        {
            // A key class that cannot be found fails at construction, with the class name in the
            // message.
            new RSA("no.such.Key");
            fail();
        }
        catch (IOException e)
        {
            assertEquals("no.such.Key not found", e.getMessage());
        }
    }

    @Test
    public void elGamalVerifies() throws Exception
    {
        Random rnd = new Random(6);
        // q is a 160-bit prime and p = q·k + 1. k starts at 2^351 and steps by 2, so k stays even,
        // p stays odd, and p comes out at about 511 bits. Each candidate gets 40 rounds of
        // primality testing.
        BigInteger q = BigInteger.probablePrime(160, rnd), p, k = BigInteger.valueOf(2).shiftLeft(350);
        while (!(p = q.multiply(k).add(BigInteger.ONE)).isProbablePrime(40))
            k = k.add(BigInteger.valueOf(2));
        // Since k·q = p − 1, Fermat's theorem gives g^q ≡ 1 mod p, so exponents of g can be
        // reduced mod q.
        BigInteger g = BigInteger.valueOf(3).modPow(k, p);
        BigInteger x = new BigInteger(150, rnd), y = g.modPow(x, p);
        KeyStream.der = ServerKey.sequence(y, p, q, g);

        byte[] data = bytes(50, 7);
        BigInteger h = new BigInteger(1, java.security.MessageDigest.getInstance("SHA-1").digest(data));
        BigInteger kk = new BigInteger(150, rnd);
        // r mixes the SHA-1 value h into the commitment g^kk, and s = kk − x·r mod q. Then g^s·y^r
        // ≡ g^kk mod p, a relation that can be rechecked with only the public y, p, q and g.
        BigInteger r = h.add(g.modPow(kk, p)).mod(q);
        BigInteger s = kk.subtract(x.multiply(r)).mod(q);

        ElGamal eg = new ElGamal(KEY_CLASS);
        eg.update(data);
        assertTrue(eg.verify(ServerKey.sequence(r, s)));
        eg.update(data);
        // Changing s by one, or replacing r with zero, must fail. The data is fed again before
        // each verify, as in the RSA test.
        assertFalse(eg.verify(ServerKey.sequence(r, s.add(BigInteger.ONE))));
        eg.update(data);
        assertFalse(eg.verify(ServerKey.sequence(BigInteger.ZERO, s)));
    }

    @Test(timeout = 10000)
    public void asn1Reading() throws Exception
    {
        byte[] der = { 0x30, (byte) 0x81, (byte) 0x80, 0x02, 0x01, (byte) 0xff, 0x02, 0x02, 0x00, (byte) 0x80,
                       0x02, 0x02, (byte) 0xff, 0x7f, 0x04, 0x02, 7, 8, (byte) 0x80, 0x01, 9, 0x05, 0x00 };
        ASN1InputStream in = new ASN1InputStream(der);
        // The expected values show getSequence returning a length, and getInteger reading signed
        // values such as -1, 128 and -129. imp_OctetString, called twice, must return one byte and
        // then none. The element after those is rejected with the tag message.
        assertEquals(128, in.getSequence());
        assertEquals(-1, in.getInteger());
        assertEquals(128, in.getInteger());
        assertEquals(-129, in.getInteger());
        assertArrayEquals(new byte[] { 7, 8 }, in.getOctetString());
        assertArrayEquals(new byte[] { 9 }, in.imp_OctetString());
        assertEquals(0, in.imp_OctetString().length);
        try
        {
            in.getInteger();
            fail();
        }
        catch (IOException e)
        {
            assertEquals("Unexpected tag in ASN.1 file.", e.getMessage());
        }
        byte[] big = new ASN1InputStream(new byte[] { 2, 2, (byte) 0x80, 1 }).getIntBytes(true);
        assertArrayEquals(new byte[] { 0, (byte) 0x80, 1 }, big);
        try
        {
            // Empty input ends in EOFException, not in the tag error.
            new ASN1InputStream(new byte[0]).getInteger();
            fail();
        }
        catch (EOFException e)
        {
        }
    }

    @Test
    public void secureRandomServesTheSeedsHashThenReseeds() throws Exception
    {
        byte[] seed = "seed".getBytes();
        byte[] hash = java.security.MessageDigest.getInstance("SHA-1").digest(seed);
        byte[] a = new byte[40], b = new byte[40];
        new SecureRandom(seed).nextBytes(a);
        new SecureRandom(seed).nextBytes(b);
        // The first 20 bytes are the SHA-1 of the seed with each 4-byte group reversed. The index
        // i − i%4 + 3 − i%4 maps i = 0, 1, 2, 3 to 3, 2, 1, 0, and i = 5 to 6.
        for (int i = 0; i < 20; i++)
            assertEquals(hash[i - i % 4 + 3 - i % 4], a[i]);
        assertArrayEquals(Arrays.copyOf(a, 20), Arrays.copyOf(b, 20));
        // The next 20 bytes must differ from the first 20, so the generator moves on after serving
        // the seed's hash.
        assertFalse(Arrays.equals(Arrays.copyOf(a, 20), Arrays.copyOfRange(a, 20, 40)));

        long t;
        // The loop repeats until both unseeded generators are made within the same clock
        // millisecond, so different output cannot come from a seed taken from the time alone.
        do
        {
            t = System.currentTimeMillis();
            new SecureRandom().nextBytes(a);
            new SecureRandom().nextBytes(b);
        }
        while (t != System.currentTimeMillis());
        assertFalse(Arrays.equals(Arrays.copyOf(a, 20), Arrays.copyOf(b, 20)));
    }

    @Test
    public void idsProvider() throws Exception
    {
        // getInfo maps a type-qualified algorithm name to the class that implements it, and
        // returns null for a name it does not know.
        assertEquals("j102.security.DES3", IDS.getInfo("Cipher.3DES/CBC/NONE"));
        assertEquals("j102.security.SHA", IDS.getInfo("MessageDigest.SHA"));
        assertNull(IDS.getInfo("Cipher.RC4"));
        assertEquals("IDS", new IDS().getName());
        byte[] raw = { 1, 2 };
        // For this key the very same array comes back, not a copy; an X.509 key is refused with
        // the message below.
        assertSame(raw, IDS.getRawKey(new RawKey(raw, "DES")));
        Key x509 = new RawKey(raw, null)
        {
            public String getFormat() { return "X.509"; }
        };
        try
        {
            IDS.getRawKey(x509);
            fail();
        }
        catch (InvalidKeyException e)
        {
            assertEquals("RAW key format required.", e.getMessage());
        }
        Blowfish bf = new Blowfish();
        // On a fresh Blowfish, checkIV leaves an 8-byte zero IV.
        IDS.checkIV(bf);
        assertArrayEquals(new byte[8], bf.getInitializationVector());
    }
}
