/*
 * Turns SSL 3.0 records from an underlying stream into a byte stream. ssl_read reads one record
 * and checks its header; once setCipher has run, it also decrypts the record, strips padding and
 * checks the MAC. fill calls ssl_read until enough plaintext lies in iBuf between iPos and iEnd,
 * and the read methods consume from there. Handshake contents also feed the socket's md5 and sha
 * digests, and an alert record ends reading with an exception.
 */
package j102.ssl;

import j102.security.Cipher;
import j102.security.MessageDigest;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class SSLInputStream extends InputStream
{
    protected InputStream sin;
    
    protected byte iBuf[];
    protected int  iPos;
    protected int  iEnd;

    protected byte[]    key;
    protected int       pad;
    protected byte[]    eBuf;
    protected byte[]    head;
    protected byte[]    seq_num;
    
    protected Cipher         cipher;
    protected MessageDigest  sha;
    protected MessageDigest  md5;
    protected MessageDigest  md;

    protected int mac_pad_size;
    protected int hash_size;

    
    private static final int LIMIT = 0x4000;
    
    
    protected SSLInputStream (SSLSocket socket, InputStream is) throws IOException
    {
        sin  = is;
        eBuf = new byte [LIMIT+128];
        // Until setCipher gives eBuf its own array, records are read straight into iBuf after its
        // unread bytes.
        iBuf = eBuf;
        iEnd = 0;
        iPos = 0;

        head   = new byte[5];
        cipher = null;

        // These are the socket's own digest objects, so handshake bytes read here extend the
        // socket's running hashes.
        md5    = socket.md5;
        sha    = socket.sha;
    }
    
    /**
     * Decrypts with the server key and IV and checks MACs with the server MAC key. A fresh zero
     * sequence number starts the count, and a separate eBuf keeps ciphertext out of iBuf. The 48
     * or 40 is how many pad_1 and pad_2 bytes enter the MD5 or SHA MAC.
     */
    protected void setCipher (SSLContext context) throws SSLException
    {
        cipher = context.newCipher (false);
        key    = context.serverMacKey ();
        md     = context.newMAC ();
        pad    = context.blockCipher ()? cipher.blockSize () : 0;
        eBuf   = new byte [LIMIT+128];
        
        seq_num = new byte[8];
        
        mac_pad_size = context.isMD5 ()?48:40;
        hash_size    = context.hash_size;
    }

    protected int getContentType ()
    {
        return head[0];
    }

    protected int ssl_read () throws IOException
    {
        // With head set to null, bytes pass through with no record framing or decryption.
        if (head == null)
            return sin.read (iBuf, iEnd, iBuf.length-iEnd);
        
        int len, length, recLength = len = sin.read (head, 0, head.length), limit;

        if (len < 0) return -1;
        // Keeps reading until all five header bytes arrive or the stream ends; a short header then
        // fails the check below.
        for (; len < head.length && (length = sin.read (head, len, head.length - len)) > 0; len += length);
        
        recLength = ((head[3] & 0xff) << 8) | (head[4] & 0xff);        

        if (len < head.length || head[0] < SSLSocket.CHANGE_CS || head[0] > SSLSocket.APP_DATA ||
            head[1] != 3 || head[2] != 0 || recLength < 0 ||
                recLength > LIMIT + 2048)
            throw new IOException ("SSL V3.0 record layer error");

        // Plaintext records are appended after the buffered bytes, while ciphertext starts at 0 in
        // its own buffer.
        int pos = iBuf == eBuf? iEnd : 0;

        if (recLength + pos > eBuf.length)
        {
            byte old[] = eBuf;
            
            eBuf = new byte[recLength+pos];
            System.arraycopy (old, 0, eBuf, 0, pos);
            
            if (iBuf == old) iBuf = eBuf;
        }

        // Reads exactly recLength bytes, whatever sizes the stream returns each time; an early end
        // throws.
        for (length = recLength, len = 0; (length-=len) > 0; pos += len)
        {
            if ((len = sin.read (eBuf, pos, length)) <= 0)
                throw new EOFException ("Unexpected end of socket stream");
        }
        
        if (cipher == null) limit = recLength;
        else
        {
            int inLength = recLength;
            recLength = cipher.outBufferSize (recLength);
            if (recLength + iEnd > iBuf.length)
            {
                byte old[] = iBuf;
                iBuf = new byte [recLength + iEnd];
                System.arraycopy (old, 0, iBuf, 0, iEnd);
            }
            cipher.crypt (eBuf, 0, inLength, iBuf, iEnd);
            
            // The last plaintext byte is the pad length and must be below the block size; the
            // padding and that byte are removed. For example, 40 decrypted bytes ending in 3, with
            // a SHA MAC, leave 40 - 4 - 20 = 16 data bytes.
            if (pad > 0)
            {
                if ((length = iBuf[iEnd + recLength - 1] & 0xff) >= pad)
                    throw new IOException ("SSL V3.0 padding error");
                recLength -= length + 1;
            }

            recLength -= hash_size;

            // The header length is rewritten to the data length, because that is the length the
            // MAC covers.
            head[3] = (byte) ((recLength >> 8) & 0xff);
            head[4] = (byte)  (recLength        & 0xff);

            // Computes hash(key, pad_2, hash(key, pad_1, sequence number, type, length, data)) and
            // compares it with the MAC bytes right after the data; the sequence number advances
            // once per record.
            md.update (key);
            md.update (SSLSocket.pad_1, 0, mac_pad_size);
            md.update (seq_num);
            increment (seq_num);
            md.update (head[0]);
            md.update (head, 3, 2);
            md.update (iBuf, iEnd, recLength);
            byte hash[] = md.digest();

            md.update (key);
            md.update (SSLSocket.pad_2, 0, mac_pad_size);

            if (!equals (md.digest (hash), iBuf, iEnd+recLength))
                throw new IOException ("SSL V3.0 MAC error");
            limit = recLength;
        }
        // Handshake data enters the transcript digests, an alert throws with text from its
        // description byte, and other types return as read.
        switch (head[0])
        {  
            default:
            case SSLSocket.CHANGE_CS: break;
            case SSLSocket.HANDSHAKE:
                md5.update (iBuf, iEnd, limit); sha.update (iBuf, iEnd, limit);
                break;
                
            case SSLSocket.ALERT:
                throw new IOException ("SSL "+
                    SSLSocket.whatProtocol (SSLSocket.ALERT, iBuf[iEnd+1]));    
        }
        return limit;
    }

 
    public static boolean  equals (byte a1[], byte a2[], int offset)
    {
        if (a1.length > a2.length - offset)
            return false;
        for (int i = 0; i < a1.length; )
            if (a1[i++] != a2[offset++])
                return false;
        return true;
    }

    /**
     * Adds one to an eight-byte big-endian counter, carrying while a byte wraps to zero, so ..00
     * ff becomes ..01 00.
     */
    public static void increment (byte a[])
    {
        if (++a[7] == 0 && ++a[6] == 0 &&
            ++a[5] == 0 && ++a[4] == 0 &&
            ++a[3] == 0 && ++a[2] == 0 && ++a[1] == 0)
            a[0]++;
    }
    
    
    /**
     * Reads a big-endian unsigned value of len bytes (1 to 4), so bytes 01 02 with len 2 give 258.
     */
    protected int read (int len)
        throws IOException
    {
        fill (len);
        int pos = (iPos += len) - 1;

        int val = iBuf [pos]   & 0xff;
        if (len > 1) val |= (iBuf [pos-1] & 0xff) << 8;
        if (len > 2) val |= (iBuf [pos-2] & 0xff) << 16;
        if (len > 3) val |= (iBuf [pos-3] & 0xff) << 24;
        return val;
    }


    protected void readBytes (byte a[], int i, int len)
        throws IOException
    {
        int length;

        if (len <= 0) return;
        do
        {
            // fill(1) returns the number of unread bytes, so each pass copies what is buffered,
            // but no more than is still needed.
            if ((length = fill (1)) > len)
                length = len;
            System.arraycopy (iBuf, iPos, a, i, length);
            iPos += length;
            i += length;
        }
        while ((len -= length) > 0);
    }


    protected byte[] readBytes (int len)
        throws IOException
    {
        byte a[] = new byte [len];
        readBytes (a, 0, len);
        return a;
    }

    
    /**
     * Reads a len-byte length prefix and then that many bytes, so readArray(1) over 03 aa bb cc
     * returns aa bb cc.
     */
    protected byte[] readArray (int len)
        throws IOException
    {
        len = read (len);
        byte a[] = new byte [len];       
        readBytes (a, 0, len);
        return a;
    }


    protected void flushInput()
    {
        iEnd = 0;
        iPos = 0;
    }


    /**
     * Moves unread bytes to the front, then reads records until at least len bytes are unread, and
     * returns that count. len 0 asks for one byte but allows end of stream, returning -1 there
     * where other lengths throw EOFException.
     */
    protected int fill (int len)
        throws IOException
    {
        boolean isOK = len == 0;
        if (isOK) len = 1;
        int rIES = iEnd - iPos;
        
        if (rIES < len)
        {
            byte b[] = iBuf;          
            System.arraycopy (b, iPos, b, 0, rIES);
            iEnd -= iPos; iPos = 0;
            len  -= rIES;
            
            while (len > 0)
            {
                if ((rIES = ssl_read()) == -1)
                {
                    if (isOK) return -1;
                    else throw new EOFException ("Unexpected end of socket stream");
                }
                iEnd += rIES;
                len -= rIES;
            }
            return iEnd;
        }
        else
            return rIES;
    }


    public int peek() throws IOException
    {
        fill (1);
        return iBuf [iPos] & 0xff;
    }
    
    public int read() throws IOException
    {
        if (fill (0) == -1)
            return -1;
        else
            return iBuf [iPos++] & 0xff;
    }


    /**
     * Copies only what one fill provides, so it may return fewer than len bytes.
     */
    public int read(byte b[], int off, int len)
        throws IOException
    {
        int length;
        if ((length = fill (0)) == -1)
            return -1;
        else
        {
            if (length > len)
                length = len;
                   
            System.arraycopy (iBuf, iPos, b, off, length);
            iPos += length;
        }
        return length;
    }


    public int read (byte b[]) throws IOException
    {
        return read (b, 0, b.length);
    }


    public void close() throws IOException
    {
        sin.close ();
    }


    /**
     * Counts only bytes already decrypted and buffered; it does not query the socket.
     */
    public int available()
    {
        return iEnd - iPos;
    }
    
}
