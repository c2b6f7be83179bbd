/*
 * Looks up a cipher specification by name and copies its MAC type, cipher type, export flag and
 * hash, key and IV sizes from a fixed table into public fields. Key derivation and cipher setup
 * read those fields, and the accessors answer from them and the stored name.
 */
package j102.ssl;

public class CipherSpec
{
    private      String  name;
    public       byte    mac;
    public       byte    c_type;
    public       boolean exportable;
    public       byte    hash_size;
    public       byte    key_size;
    public       byte    iv_size;
    
    
    private static final int TOTAL_SPECS = 6;
    /**
     * Six bytes per row, in the order mac, c_type, exportable, hash_size, key_size, iv_size. Row i
     * describes Names[i], so TOTAL_SPECS serves as both the row count and the row width, and both
     * arrays must stay in step.
     */
    private static byte Codes[]    = {
            2, 0, 1, 20, 4, 8,
            2, 1, 1, 20, 4, 8,
            2, 1, 1, 20, 8, 8,
            2, 1, 0, 20, 8, 8,
            2, 1, 0, 20, 24, 8,
            2, 1, 0, 20, 16, 8,
    };

    private static String Names[] = {
            "NULL_SHA",
            "BLOWFISH32_CBC_SHA",
            "DES40_CBC_SHA",
            "DES_CBC_SHA",
            "3DES_EDE_CBC_SHA",
            "BLOWFISH_CBC_SHA",
    };

    
    protected void setCipherSpec (String name) throws SSLException
    {
        name = name.toUpperCase ();
        
        // The loop has no bound of its own: once the last of the six names fails to match, it
        // throws, so an unknown name never indexes past the table.
        for (int i = 0; ; i++)
        {
            if (name.equals (Names [i]))
            {
                byte[] Specs = Codes;

                this.name       = Names [i];
                // Turns the name index into a row offset: "3DES_EDE_CBC_SHA" is entry 4, so
                // reading starts at byte 24 and yields key_size 24 and iv_size 8.
                i *= TOTAL_SPECS;

                this.mac        = Specs [i++];
                this.c_type     = Specs [i++];
                this.exportable = Specs [i++] != (byte) 0;
                this.hash_size  = Specs [i++];
                this.key_size   = Specs [i++];
                this.iv_size    = Specs [i];
                
                return;
            }
            if (i == TOTAL_SPECS - 1)
                throw new SSLException ("Unknown cipher: "+name);
        }
    }

    
    public boolean blockCipher ()
    {
        if (c_type != 1)
            return false;
        else
            return true;
    }

    public boolean isMD5 ()
    {
        if (mac != 1)
            return false;
        else
            return true;
    }

    public String cipherName ()
    {
        return name;
    }

    /**
     * Takes the text before the first underscore, so "3DES_EDE_CBC_SHA" gives "3DES" and
     * "DES40_CBC_SHA" gives "DES40".
     */
    public String cipherAlgorithm ()
    {
        return name.substring (0, name.indexOf ('_'));
    }
    
    public String macAlgorithm ()
    {
        if (mac == 1)
            return "MD5";
        else
            return "SHA";
    }
}
