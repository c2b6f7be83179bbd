/*
 * Holds an RSA public key and hashes input with MD5 and SHA at once, inheriting SHA and feeding a
 * private MD5 in parallel. verify checks a block type 01 signature against the 36 concatenated
 * digest bytes, and pkcs1enc encrypts a short message with block type 02 padding. digestInt
 * finalizes and resets both digests, so each verification uses up the data fed so far.
 */
package j102.security;

import java.math.BigInteger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class RSA extends SHA {

    private BigInteger modulus;
    private BigInteger exponent;

    //从给定类名实例化的输入流中读取 ASN.1 编码的模数和指数

    public RSA(String resourceName)
        throws IOException {
        InputStream i;
        try {
            // The resource is a class whose no-argument instance is the InputStream holding the
            // key; any failure to load or cast it becomes IOException.
            i = (InputStream)Class.forName(resourceName)
                .newInstance();
        } catch (Exception e) {
            throw new IOException(resourceName + " not found");
        }

        ASN1InputStream x = new ASN1InputStream(i);
        // Expects a sequence holding two integers, the modulus and then the exponent.
        x.getSequence();
        byte[] b = x.getIntBytes(true);
        modulus = new BigInteger(b);
        b = x.getIntBytes(true);
        exponent = new BigInteger(b);
        // md5 has no initializer, so every constructor must set it before update or reset runs.
        md5 = new MD5();
    }

    public RSA(BigInteger m, BigInteger e) {
        modulus = m;
        exponent = e;
        md5 = new MD5();
    }

    public boolean verify(byte[] signature) throws IOException {
        // A leading zero byte stops BigInteger from reading a signature with its top bit set as
        // negative.
        byte[] m2 = new byte[signature.length+1];
        System.arraycopy(signature, 0, m2, 1, signature.length);
        m2[0] = 0;
        BigInteger s = new BigInteger(m2);
        BigInteger v = s.modPow(exponent, modulus);
        // toByteArray drops the block's leading zero byte, so b[0] is the block type.
        byte[] b = v.toByteArray();
        int n = b.length;
        if (b[0] != 1) throw new IOException("RSA block type is not 01");
        int i = 1;
        while (i < n && b[i] != 0) {
            if (b[i] != (byte)0xff) throw new IOException("RSA padding error");
            i++;
        }
        // With no zero separator after the 0xff run, there is no digest to compare.
        if (i == n) throw new IOException("RSA null signature");
        m2 = new byte[n-i];
        // The copy starts at the zero separator, so the value reads as positive, matching the
        // leading zero in digestInt.
        System.arraycopy(b, i, m2, 0, n-i);
        v = new BigInteger(m2);
        return v.equals(digestInt());
    }

    //RSA公开密钥加密（PKCS#1 块类型 02 填充）
    public BigInteger pkcs1enc(byte[] m) throws IOException {
        // Example: a 1024-bit modulus gives nlen 128, so at most 117 message bytes fit beside the
        // three fixed bytes and at least eight random ones.
        int nlen = (modulus.bitLength()+7)/8;
        if (m.length > nlen-11)
            throw new IOException("RSA key size too small");
        byte[] m2 = new byte[nlen];
        Random r = new java.security.SecureRandom();
        // The leading zero byte keeps the value positive and below the modulus.
        m2[0] = 0;
        m2[1] = 2;
        for (int i = 2; i < nlen-1-m.length; i++) {
            // Zero is rejected so that the only zero after the header is the separator before the
            // message.
            do {
                m2[i] = (byte)r.nextInt();
            } while (m2[i] == 0);
        }
        m2[nlen-1-m.length] = 0;
        System.arraycopy(m, 0, m2, nlen-m.length, m.length);
        BigInteger b = new BigInteger(m2);
        return b.modPow(exponent, modulus);
    }

    private MD5 md5; //消息摘要 首先是用 MD5，然后使用SHA

    public void reset() {
        // Both digests are reset and updated together so they cover the same bytes.
        md5.reset();
        super.reset();
    }

    public void update(byte b) {
        md5.update(b);
        super.update(b);
    }

    public void update(byte[] b, int offset, int len) {
        md5.update(b, offset, len);
        super.update(b, offset, len);
    }

    public BigInteger digestInt() {
        // Byte 0 stays zero so the 36 digest bytes, MD5 first and then SHA, form a positive
        // number.
        byte[] m = new byte[37];
        System.arraycopy(md5.digest(), 0, m ,1, 16);
        System.arraycopy(super.digest(), 0, m, 17, 20);
        m[0] = 0;
        return new BigInteger(m);
    }
}
