/*
 * Decodes ASN.1 DER data from a stream or byte array. Each typed getter calls next(tag), which
 * reads the identifier and length octets into the shared fields tbyte and length and checks the
 * tag; the getter then reads exactly length content bytes. Calls must follow the encoded element
 * order, since only a one-byte peek looks ahead.
 */
package j102.security;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ASN1InputStream extends BufferedInputStream
{
    /**
     * Header of the last element read by next(): the first identifier octet, its class bits, and
     * the content length.
     */
    private int tbyte, tclass, length;

    /**
     * PRIMATIVE_TAG is the low-five-bit value that signals a multi-byte tag number; T61STRING and
     * TELETEXSTRING share tag 20.
     */
    public final static int
	// tag class
	UNIVERSAL		= 0x00,
	APPLICATION		= 0x40,
	CONTEXT_SPECIFIC	= 0x80,
	PRIVATE			= 0xC0,

	// form
	CONSTRUCTED		= 0x20,
	PRIMATIVE_TAG		= 0x1F,

	// tags
	EOC			= 0,
	BOOLEAN			= 1,
	INTEGER			= 2,
	BIT_STRING		= 3,
	OCTET_STRING		= 4,
	NULL			= 5,
	OBJECT			= 6,
	SEQUENCE		= 16,
	SET			= 17,
	NUMERICSTRING		= 18,
	PRINTABLESTRING		= 19,
	T61STRING		= 20,
	TELETEXSTRING		= 20,
	VIDEOTEXSTRING		= 21,
	IA5STRING		= 22,
	UTCTIME			= 23;

    private static byte[] empty = new byte[0];

// -----------------------------------------------------------------------------

    public ASN1InputStream(InputStream in)
    {
	super(in);
    }

// -----------------------------------------------------------------------------

    public ASN1InputStream(byte[] ba)
    {
	super(new ByteArrayInputStream(ba));
    }

// -----------------------------------------------------------------------------

    public int read(int n)throws IOException
    {
	// Unsigned big-endian read, e.g. n=2 with bytes 0x01 0x02 gives 0x0102; an early end of stream
	// throws EOFException.
	int r= 0;
	int c;

	while (n-- > 0)
	{
	    c = read();
	    if (c < 0) throw new EOFException();
	    r = (r << 8) | (c & 255);
	}

	return r;
    }

// -----------------------------------------------------------------------------

    public void readBytes(byte[] b, int off, int len)throws IOException
    {
        int n;

        // Loops because read may return fewer bytes than asked; a return of 0 or -1 counts as end
        // of stream.
        while (len > 0)
        {
	    n = read(b, off, len);

	    if (n <= 0) throw new EOFException();

	    off += n;
	    len -= n;
        }
    }

// -----------------------------------------------------------------------------

    public byte[] readBytes(int len)throws IOException
    {
	byte[] buf = new byte[len];
	readBytes(buf, 0, len);
	return buf;
    }

// -----------------------------------------------------------------------------

    public int peek()throws IOException
    {
	int r;

	mark(1);
	r = read();
	reset();

	return r;
    }

// -----------------------------------------------------------------------------

    private int next()throws IOException
    {
	int tag;

	tag = tbyte = read(1);
	// The low five bits become the tag number, so the class and constructed bits never affect the
	// returned tag.
	tclass =  tbyte & 192;
	tag &= 0x1f;

	// tag number second or more byte?

	if (tag == PRIMATIVE_TAG) 
	{
	    // Long form uses 7 bits per byte, with the high bit set while more bytes follow, e.g. 0x1F
	    // 0x81 0x01 gives 129.
	    tag = 0;  
	    int n;

	    do 
	    {
		n = read(1);
		tag <<= 7;
		tag |= n & 127;
	    } 
	    while (n >= 128);
	}

	length = getLength();

	return tag;
    }

// -----------------------------------------------------------------------------

    protected void next(int tag)throws IOException
    {
	// Only the tag number is compared, not the class or form.
	if (next() != tag)
	    throw new IOException("Unexpected tag in ASN.1 file.");
    }


// -----------------------------------------------------------------------------

    private int getLength()throws IOException
    {
        int r = read(1);

        // 0x80 (indefinite length) yields 0; below it the byte is the length itself; above it the
        // low seven bits count the length bytes, e.g. 0x82 0x01 0x00 gives 256.
        if (r == 0x80) return 0;

        int len = r & 0x7f;
        return r < 0x80? len: read(len);
    }

// -----------------------------------------------------------------------------

    public int getSequence()throws IOException
    {
	// returns the length of the sequence

	next(SEQUENCE);
	// Only the header is consumed, leaving the stream at the sequence's first element.
	return length;
    }

// -----------------------------------------------------------------------------

    public int getInteger()throws IOException
    {
	next(INTEGER);
	return integer(0);
    }

// -----------------------------------------------------------------------------

    protected int integer(int min)throws IOException
    {
	if (length < min)
	    throw new IOException("Data size out of range.");

	// Sign extension example: length 1 with byte 0xFF reads as 255, bit 7 is set, so the OR below
	// gives -1.
	int r= read(length);

        // sign-extend values shorter than an int
        if (length < 4 && (r & (1 << (length * 8 - 1))) != 0) r |= (-1 << (length * 8));

	return r;
    }

// -----------------------------------------------------------------------------

    public byte[] getIntBytes(boolean forcePlus)throws IOException
    {
	next(INTEGER);

        if(forcePlus) 
        {
	    // The zero prefix keeps BigInteger positive: content 0x80 becomes 128, not -128.
	    byte[] ba = new byte[1 + length];
	    readBytes(ba, 1, length);
	    ba[0] = 0;
            return ba;
        }

	return readBytes(length);
    }

// -----------------------------------------------------------------------------

    public byte[] getOctetString()throws IOException
    {
	next(OCTET_STRING);
	return octetString();
    }

// -----------------------------------------------------------------------------

    protected byte[] octetString()throws IOException
    {
	if ((tbyte & CONSTRUCTED) == 0) 
        {
	    return readBytes(length);
        }

	// constructed octet strings are not supported
	throw new IOException("Not implemented.");
    }

// -----------------------------------------------------------------------------

    public byte[] imp_OctetString()throws IOException
    {
	// check the next tag. If its our octet string imp tag, get the
	// length and parse it as an octet string
	if ((peek() & ~CONSTRUCTED) == (CONTEXT_SPECIFIC)) 
        {
	    // Masking out the constructed bit matches context-specific tag 0 in either form (0x80 or
	    // 0xA0); peek's -1 at end of stream does not match.
	    next();
	    return octetString();
	}

	// Without a match nothing is consumed and a zero-length array is returned.
	return empty;
    }

// -----------------------------------------------------------------------------

}
