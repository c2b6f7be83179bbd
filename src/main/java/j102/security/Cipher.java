/*
 * Looks up a cipher class by algorithm name from the IDS provider, creates an instance and fronts
 * the subclass engine methods. initEncrypt or initDecrypt must be called first: each records the
 * direction in encrypting before the engine sets its key, and subclasses read that flag when they
 * process data.
 */
package j102.security;

/**
 * Symmetric cipher, found by name through a provider.
 */

public abstract class Cipher
{
    protected boolean encrypting;

// -----------------------------------------------------------------------------

    public static Cipher getInstance(String alg, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
	// only the IDS provider lists cipher classes

	if(!"IDS".equals(provider))
		throw new NoSuchProviderException(provider);

	// The lookup key is "Cipher." followed by the algorithm name; a null answer means the
	// algorithm is not listed.
	String name=IDS.getInfo("Cipher."+alg);

	if(name==null)
		throw new NoSuchAlgorithmException(alg);

	try
        {
	    // Any failure to load or construct the class, including a class that is not a Cipher, is
	    // reported as an unknown algorithm.
	    return (Cipher)Class.forName(name).newInstance();
        }
	catch(Exception e)
        {
	    throw new NoSuchAlgorithmException(alg);
        }
    }

// -----------------------------------------------------------------------------

    public void initEncrypt(Key key)throws InvalidKeyException
    {
	encrypting=true;
	engineInitEncrypt(key);
    }

// -----------------------------------------------------------------------------

    public void initDecrypt(Key key)throws InvalidKeyException
    {
	encrypting=false;
	engineInitDecrypt(key);
    }

// -----------------------------------------------------------------------------

    public int blockSize()
    {
	return engineBlockSize();
    }

// -----------------------------------------------------------------------------

    public int outBufferSize(int len)
    {
	// only whole blocks are processed
	return len-len%blockSize();
    }

// -----------------------------------------------------------------------------

    public int crypt(byte[] in,int inOff,int len,byte[] out,int outOff)
    {
	// Returns the number of bytes written, which Blowfish and DES round down to whole blocks.
	return engineUpdate(in,inOff,len,out,outOff);
    }

// -----------------------------------------------------------------------------

    protected abstract int engineBlockSize();

    protected abstract int engineUpdate(byte[] in,int inOff,int len,
                                        byte[] out,int outOff);

    protected abstract void engineInitEncrypt(Key key)throws InvalidKeyException;

    protected abstract void engineInitDecrypt(Key key)throws InvalidKeyException;

// -----------------------------------------------------------------------------

}
