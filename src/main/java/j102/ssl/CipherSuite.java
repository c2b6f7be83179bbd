/*
 * Adds a suite identity to the cipher specification. A suite is found by name or by 16-bit code in
 * parallel tables, and the part of its name after "_WITH_" selects the cipher specification. The
 * table index is kept for the code, name, authentication and key-exchange queries. An index of -1,
 * set only by the no-argument constructor, makes those queries return 0, null or ANONYMOUS.
 */
package j102.ssl;

public class CipherSuite extends CipherSpec
{
    private int index;
    
    public static final int  ANONYMOUS       = 0;
    public static final int  RSA             = 1;
    public static final int  ELGAMAL         = 3;

    
    private static final int TOTAL_SUITES = 17;
    private static String s_Names[] =
    {
            "RSA_WITH_DES40_CBC_SHA",
            "RSA_WITH_DES_CBC_SHA",
            "RSA_WITH_3DES_EDE_CBC_SHA",
            "RSA_WITH_BLOWFISH_CBC_SHA",
            "DH_RSA_WITH_DES40_CBC_SHA",
            "DH_RSA_WITH_DES_CBC_SHA",
            "DH_RSA_WITH_3DES_EDE_CBC_SHA",
            "DH_RSA_WITH_BLOWFISH_CBC_SHA",
            "DH_anon_WITH_DES40_CBC_SHA",
            "DH_anon_WITH_DES_CBC_SHA",
            "DH_anon_WITH_3DES_EDE_CBC_SHA",
            "DH_anon_WITH_BLOWFISH_CBC_SHA",
            "DH_ELGAMAL_WITH_DES40_CBC_SHA",
            "DH_ELGAMAL_WITH_DES_CBC_SHA",
            "DH_ELGAMAL_WITH_3DES_EDE_CBC_SHA",
            "DH_ELGAMAL_WITH_BLOWFISH_CBC_SHA",
            "RSA_WITH_NULL_SHA",
    };

    /**
     * Wire codes in the same order as s_Names. Negative entries are 16-bit values with high byte
     * 0xff: -0xf9 is 0xff07 (RSA_WITH_BLOWFISH_CBC_SHA) and -0xfa is 0xff06
     * (DH_ELGAMAL_WITH_BLOWFISH_CBC_SHA).
     */
    private static short s_Codes[] =
    {
            0x08,  0x09,
            0x0a, -0xf9,
            0x14,  0x15,
            0x16, -0xf8,
            0x19,  0x1a,
            0x1b, -0xff,
           -0xfd, -0xfc,
           -0xfb, -0xfa,

            0x02,
    };

    // low nibble: authentication type, high nibble: key exchange type
    private static byte ak_Codes[] =
    {
                   RSA |        RSA << 4,
                   RSA |        RSA << 4,
                   RSA |        RSA << 4,
                   RSA |        RSA << 4,
                   RSA |  ANONYMOUS << 4,
                   RSA |  ANONYMOUS << 4,
                   RSA |  ANONYMOUS << 4,
                   RSA |  ANONYMOUS << 4,
            ANONYMOUS | ANONYMOUS << 4,
            ANONYMOUS | ANONYMOUS << 4,
            ANONYMOUS | ANONYMOUS << 4,
            ANONYMOUS | ANONYMOUS << 4,
               ELGAMAL |  ANONYMOUS << 4,
               ELGAMAL |  ANONYMOUS << 4,
               ELGAMAL |  ANONYMOUS << 4,
               ELGAMAL |  ANONYMOUS << 4,
                   RSA |        RSA << 4,
    };

    
    /**
     * Matches ignoring case; after the last of the 17 names misses, the loop ends by throwing.
     */
    protected void setCipherSuite (String name) throws SSLException
    {
        for (int i = 0; ; i++)
        {
            if (name.equalsIgnoreCase (s_Names [i]))
            {
                setCipherSuite (i);
                return;
            }
            if (i == TOTAL_SUITES - 1)
                throw new SSLException ("Unknown cipher suite: "+name);
        }
    }

    /**
     * A short argument resolves to this code lookup rather than to the private int overload, which
     * takes a table index instead.
     */
    protected void setCipherSuite (short code) throws SSLException
    {
        for (int i = 0; ; i++)
        {
            if (s_Codes [i] == code)
            {
                setCipherSuite (i);
                return;
            }
            if (i == TOTAL_SUITES - 1)
                throw new SSLException ("Unknown cipher suite.");
        }
    }

    private void setCipherSuite (int i) throws SSLException
    {
        String name = s_Names [i];

        // Strips the key-exchange prefix, 6 being the length of "_WITH_", so
        // "DH_anon_WITH_DES_CBC_SHA" hands "DES_CBC_SHA" to the spec table.
        setCipherSpec (name.substring (name.indexOf ("_WITH_")+6));
        this.index = i;
    }

    
    public CipherSuite (String name) throws SSLException
    {
        setCipherSuite (name);
    }

    public CipherSuite (short code) throws SSLException
    {
        setCipherSuite (code);
    }

    public CipherSuite ()
    {
        this.index = -1;
    }

    
    public short getCode ()
    {
        if (index == -1)
            return 0x0000;
        else
            return s_Codes [index];
    }

    public String suiteName()
    {
        if (index == -1)
            return null;
        else
            return s_Names [index];
    }

    /**
     * Takes the low nibble of ak_Codes; a DH_ELGAMAL suite stores 3, giving ELGAMAL here and
     * ANONYMOUS from keyType.
     */
    public int authType()
    {
        if (index == -1)
            return ANONYMOUS;
        else
            return ak_Codes [index] & 15;
    }

    /**
     * Every table byte is at most 0x11, so the right shift never meets a sign bit; RSA_WITH_*
     * entries hold 0x11 and give RSA.
     */
    public int keyType()
    {
        if (index == -1)
            return ANONYMOUS;
        else
            return ak_Codes [index] >> 4;
    }
}
