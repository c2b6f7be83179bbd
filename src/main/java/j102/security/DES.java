/*
 * Runs CBC over 8-byte blocks itself, keeping the chain value as the two ints ivL and ivR, and
 * uses JDK DES in ECB mode for one block at a time. getInt and putInt turn bytes into ints low
 * byte first. des_encrypt converts back with the same order, so the byte block handed to the JDK
 * matches the input bytes exactly. Both ECB ciphers are built when the key is set, so one key
 * serves either direction.
 */
package j102.security;

import javax.crypto.spec.SecretKeySpec;

/**
 * DES in CBC mode. Blocks are held as two ints, the bytes of each taken
 * low byte first; the block work itself is done by the JDK's DES.
 */

public class DES extends Cipher implements FeedbackCipher
{
    protected int[] in=new int[2];
    protected int ivL,ivR;

    private javax.crypto.Cipher enc,dec;
    private byte[] block=new byte[8];

// -----------------------------------------------------------------------------

    protected int engineBlockSize()
    {
	return 8;
    }

// -----------------------------------------------------------------------------

    protected int engineUpdate(byte[] in,int inOff,int len,
                               byte[] out,int outOff)
    {
	// The parameter in hides the field, so the work array is reached through this.
	int[] work=this.in;
	int outStart=outOff;

	// Only whole blocks are processed: a 13-byte call handles 8 bytes and returns 8.
	len-=len%8;

	while(len>0)
        {
	    // Each input block is read before any output is written, so in-place calls work and, when
	    // decrypting, the ciphertext is still at hand to become the next chain value.
	    int cL=getInt(in,inOff),cR=getInt(in,inOff+4);

	    if(encrypting)
            {
		// To encrypt, the plaintext is XORed with the chain value and encrypted, and the resulting
		// ciphertext becomes the new chain value.
		work[0]=cL^ivL;
		work[1]=cR^ivR;
		des_encrypt(work,1);
		ivL=work[0];ivR=work[1];
		putInt(out,outOff,ivL);
		putInt(out,outOff+4,ivR);
            }
	    else
            {
		// To decrypt, the ciphertext is decrypted and XORed with the previous chain value, and
		// this ciphertext is then kept as the next chain value.
		work[0]=cL;
		work[1]=cR;
		des_encrypt(work,0);
		putInt(out,outOff,work[0]^ivL);
		putInt(out,outOff+4,work[1]^ivR);
		ivL=cL;ivR=cR;
            }

	    inOff+=8;
	    outOff+=8;
	    len-=8;
        }

        return outOff-outStart;
    }

// -----------------------------------------------------------------------------

    protected void des_encrypt(int[] block,int flags)
    {
	// one DES step on the block: bit 0 of flags set encrypts, else decrypts

	byte[] b=this.block;

	putInt(b,0,block[0]);
	putInt(b,4,block[1]);

	try
        {
	    ((flags & 1)!=0 ? enc : dec).doFinal(b,0,8,b,0);
        }
	catch(Exception e)
        {
	    throw new IllegalStateException(e.toString());
        }

	block[0]=getInt(b,0);
	block[1]=getInt(b,4);
    }

// -----------------------------------------------------------------------------

    private void setKey(Key key)throws InvalidKeyException
    {
	SecretKeySpec k=new SecretKeySpec(IDS.getRawKey(key),"DES");

	try
        {
	    enc=javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
	    enc.init(javax.crypto.Cipher.ENCRYPT_MODE,k);
	    dec=javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
	    dec.init(javax.crypto.Cipher.DECRYPT_MODE,k);
        }
	catch(Exception e)
        {
	    throw new InvalidKeyException(e.getMessage());
        }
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
	ivL=getInt(b,0);
	ivR=getInt(b,4);
    }

// -----------------------------------------------------------------------------

    public byte[] getInitializationVector()
    {
	byte[] b=new byte[8];
	putInt(b,0,ivL);
	putInt(b,4,ivR);
	return b;
    }

// -----------------------------------------------------------------------------

    public int getInitializationVectorLength()
    {
	return 8;
    }

// -----------------------------------------------------------------------------

    private static int getInt(byte[] b,int off)
    {
	// Bytes 01 02 03 04 give 0x04030201; the top byte needs no mask because its sign-extension
	// bits shift out of the int.
	return (b[off+3] << 24)+
	       ((b[off+2] & 255) << 16)+
	       ((b[off+1] & 255) << 8)+
	       (b[off] & 255);
    }

// -----------------------------------------------------------------------------

    private static void putInt(byte[] b,int off,int v)
    {
	b[off+3]=(byte)(v >> 24);
	b[off+2]=(byte)(v >> 16);
	b[off+1]=(byte)(v >> 8);
	b[off]=(byte)v;
    }

// -----------------------------------------------------------------------------

}
