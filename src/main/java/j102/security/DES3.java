/*
 * Triple DES in CBC mode, chaining the inherited DES engine with two more DES instances.
 * Initialization splits a raw key into three equal parts and sets up encrypt-decrypt-encrypt
 * stages, reversing keys and directions for decryption. engineUpdate processes whole 8-byte blocks
 * and carries the chain across calls in the inherited ivL and ivR.
 */
package j102.security;

public class DES3 extends DES implements FeedbackCipher
{
    private DES des_1=new DES();
    private DES des_2=new DES();

// -----------------------------------------------------------------------------

    protected int engineUpdate(byte[] in,int inOff,int len,
                               byte[] out,int outOff)
    {
	// The parameter in shadows the inherited int array, so this.in is reused as the two-word block
	// buffer.
	int[] work=this.in;
	int L=ivL,R=ivR;

	int outStart=outOff;

	// Trailing bytes past a multiple of 8 are left unprocessed; with fewer than 8 bytes the method
	// returns 0.
	int pad=len%8;
	len-=pad;
        if(len<=0) return 0;

	if(encrypting)
        { 
		do
		     {
		        // Bytes pack little-endian: in[inOff] to in[inOff+3] holding 01 02 03 04 gives
		        // 0x04030201, which is then XORed with the previous ciphertext word.
		        work[0]=((in[inOff+3] << 24)+
		                 ((in[inOff+2] & 255) << 16)+
		                 ((in[inOff+1] & 255) << 8)+
		                 ((in[inOff] & 255))
		                 ) ^L;

		        work[1]=((in[inOff+7] << 24)+
		                 ((in[inOff+6] & 255) << 16)+
		                 ((in[inOff+5] & 255) << 8)+
		                 (in[inOff+4] & 255))
			        ^R;

		        // The stages encrypt with the first key part, decrypt with the second and encrypt
		        // with the third, as set by engineInitEncrypt.
		        des_1.des_encrypt(work,33);
		        des_2.des_encrypt(work,48);
		        des_encrypt(work,17);

		        L=work[0];R=work[1];

		        out[outOff+3]=(byte)(L >> 24);	
		        out[outOff+2]=(byte)(L >> 16);	
		        out[outOff+1]=(byte)(L >> 8);
		        out[outOff]=(byte)(L & 255);

		        out[outOff+7]=(byte)(R >> 24);	
		        out[outOff+6]=(byte)(R >> 16);	
		        out[outOff+5]=(byte)(R >> 8);
		        out[outOff+4]=(byte)(R & 255);

		        inOff+=8;
		        outOff+=8;

		        len-=8;
		     }
		while(len>0);
	}
        else
        { 
		do
		    {
			int cL, cR;

			work[0]=cL=((in[inOff+3] << 24)+
			                 ((in[inOff+2] & 255) << 16)+
			                 ((in[inOff+1] & 255) << 8)+
			                 ((in[inOff] & 255)));

		        work[1]=cR=((in[inOff+7] << 24)+
		                 ((in[inOff+6] & 255) << 16)+
		                 ((in[inOff+5] & 255) << 8)+
		                 (in[inOff+4] & 255));
			 
			des_1.des_encrypt(work,32);
			des_2.des_encrypt(work,49);
			des_encrypt(work,16);

			// XOR with the previous ciphertext block, which starts as the IV, recovers the
			// plaintext.
			int pL=L ^ (work[0]);
			int pR=R ^ (work[1]);

		        out[outOff+3]=(byte)(pL >> 24);	
		        out[outOff+2]=(byte)(pL >> 16);	
		        out[outOff+1]=(byte)(pL >> 8);
		        out[outOff]=(byte)(pL & 255);

		        out[outOff+7]=(byte)(pR >> 24);	
		        out[outOff+6]=(byte)(pR >> 16);	
		        out[outOff+5]=(byte)(pR >> 8);
		        out[outOff+4]=(byte)(pR & 255);

			// chain on the ciphertext block
			L=cL;
			R=cR;

			inOff+=8;
			outOff+=8;

		        len-=8;
		    }
		while(len>0);
	}

	// Saved so that the next call continues the same chain.
	ivL=L;ivR=R;

        return outOff-outStart;
    }

// -----------------------------------------------------------------------------

    private Key[] splitKey(Key key)throws InvalidKeyException
    {
	byte[] encoded=IDS.getRawKey(key);
	int klen = encoded.length;

	// A 24-byte key gives three 8-byte parts; a length not divisible by 3 is rejected.
	if(klen % 3 != 0)
		throw new InvalidKeyException("Not a Triple DES key.");

	byte[] k1,k2,k3;
	int blen=klen / 3;

        // Installs a zero-filled IV of the required length when none is set or the current one has
        // the wrong size.
        IDS.checkIV(this);

	k1=new byte[blen];
	k2=new byte[blen];
	k3=new byte[blen];

	System.arraycopy(encoded,0,k1,0,blen);
	System.arraycopy(encoded,blen,k2,0,blen);
	System.arraycopy(encoded,blen*2,k3,0,blen);

	Key[] ka=new Key[3];

        ka[0]=new RawKey(k1,null);
        ka[1]=new RawKey(k2,null);
        ka[2]=new RawKey(k3,null);

	return ka;
    }

// -----------------------------------------------------------------------------

    protected void engineInitEncrypt(Key key)throws InvalidKeyException
    {
        Key[] ka=splitKey(key);

        des_1.engineInitEncrypt(ka[0]);
        des_2.engineInitDecrypt(ka[1]);

	super.engineInitEncrypt(ka[2]);
    }

// -----------------------------------------------------------------------------

    protected void engineInitDecrypt(Key key)throws InvalidKeyException
    {
        Key[] ka=splitKey(key);

        // Reverse order: des_1 decrypts with the third part, des_2 encrypts with the second, and
        // the inherited engine decrypts with the first.
        des_1.engineInitDecrypt(ka[2]);
        des_2.engineInitEncrypt(ka[1]);

        super.engineInitDecrypt(ka[0]);
    }

// -----------------------------------------------------------------------------

}
