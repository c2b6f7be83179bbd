/*
 * Verifies ElGamal-style signatures over the inherited SHA digest. It uses the public values y, p,
 * q and g, read as a DER sequence from an InputStream subclass named in the constructor.
 */
package j102.security;

import java.math.BigInteger;

import java.io.IOException;
import java.io.InputStream;

public class ElGamal extends SHA
{
    private BigInteger p, q, g, y;

    public ElGamal(String pk)throws IOException
    {
	// init key params
	InputStream fis;

	try 
        {
	    // Any failure to load, instantiate or cast the class is reported as an IOException.
	    fis = (InputStream)Class.forName(pk).newInstance();
        }
	catch(Exception e) 
        {
	    throw new IOException(pk+" not found");
	}

	ASN1InputStream asn = new ASN1InputStream(fis);

	asn.getSequence();

	y = new BigInteger(asn.getIntBytes(true));
	p = new BigInteger(asn.getIntBytes(true));
	q = new BigInteger(asn.getIntBytes(true));
	g = new BigInteger(asn.getIntBytes(true));
    }

// -----------------------------------------------------------------------------

    public boolean verify(byte[] sig)throws IOException
    {
	// Get the digest
	byte[] digest = digest();
	byte[] t = new byte[digest.length + 1];
	System.arraycopy(digest, 0, t, 1, digest.length);
	t[0] = 0;	// keep the digest value positive

	// get the 2 (r, s) signature elements
	ASN1InputStream asn = new ASN1InputStream(sig);
	asn.getSequence();
	BigInteger r = new BigInteger(asn.getIntBytes(true));
	BigInteger s = new BigInteger(asn.getIntBytes(true));

	// must not be zero
	if (r.signum() == 0)
	    return false;   

	BigInteger u1 = g.modPow(s, p);
	BigInteger u2 = y.modPow(r, p);
	BigInteger u = u1.multiply(u2).mod(p);

	// Accepts when (digest + g^s * y^r mod p) mod q equals r.
	return new BigInteger(t).add(u).mod(q).equals(r);
    }

}
