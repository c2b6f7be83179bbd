/*
 * Encrypts or decrypts whole 8-byte blocks in CBC mode by passing them to a JDK
 * Blowfish/CBC/NoPadding cipher, which is built lazily on the first update from the held key and
 * IV. After each update the last ciphertext block is kept as the IV, so getInitializationVector
 * reports the current chain value. Setting a new key or IV drops the JDK cipher, so the next
 * update restarts the chain from it.
 */
package j102.security;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode; the block work is done by the JDK's Blowfish.
 */

public class Blowfish extends Cipher implements FeedbackCipher
{
    private SecretKeySpec key;
    private byte[] iv;
    private javax.crypto.Cipher bf;

// -----------------------------------------------------------------------------

    protected int engineBlockSize()
    {
	return 8;
    }

// -----------------------------------------------------------------------------

    protected int engineUpdate(byte[] in,int inOff,int len,
                               byte[] out,int outOff)
    {
	// A trailing partial block is ignored and not counted: a 20-byte call processes 16 bytes and
	// returns 16.
	len-=len%8;
        if(len<=0) return 0;

	try
        {
	    if(bf==null)
            {
		bf=javax.crypto.Cipher.getInstance("Blowfish/CBC/NoPadding");
		bf.init(encrypting ? javax.crypto.Cipher.ENCRYPT_MODE :
		        javax.crypto.Cipher.DECRYPT_MODE,key,new IvParameterSpec(iv));
            }

	    // the last ciphertext block chains on to the next call
	    byte[] last=new byte[8];
	    // When decrypting, the last ciphertext block is copied before update, because out may be
	    // the same array as in and be overwritten.
	    if(!encrypting) System.arraycopy(in,inOff+len-8,last,0,8);

	    len=bf.update(in,inOff,len,out,outOff);

	    if(encrypting) System.arraycopy(out,outOff+len-8,last,0,8);
	    iv=last;

	    return len;
        }
	catch(Exception e)
        {
	    // engineUpdate declares no checked exception, so JDK failures come out unchecked.
	    throw new IllegalStateException(e.toString());
        }
    }

// -----------------------------------------------------------------------------

    private void setKey(Key key)throws InvalidKeyException
    {
	byte[] raw=IDS.getRawKey(key);

	// Blowfish keys are 4 to 56 bytes (32 to 448 bits); any other length is refused before a key
	// spec is built.
	if(raw.length<4 || raw.length>56)
		throw new InvalidKeyException("Not a Blowfish key.");

	this.key=new SecretKeySpec(raw,"Blowfish");
	bf=null;
        IDS.checkIV(this);
    }

// -----------------------------------------------------------------------------

    protected void engineInitEncrypt(Key key)throws InvalidKeyException
    {
	setKey(key);
    }

// -----------------------------------------------------------------------------

    protected void engineInitDecrypt(Key key)throws InvalidKeyException
    {
	setKey(key);
    }

// -----------------------------------------------------------------------------

    public void setInitializationVector(byte[] b)
    {
	iv=b.clone();
	bf=null;
    }

// -----------------------------------------------------------------------------

    public byte[] getInitializationVector()
    {
	return iv;
    }

// -----------------------------------------------------------------------------

    public int getInitializationVectorLength()
    {
	return 8;
    }

// -----------------------------------------------------------------------------

}
