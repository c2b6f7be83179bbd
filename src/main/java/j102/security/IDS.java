package j102.security;

import java.security.Provider;
import java.util.Properties;

// Security provider listing the available cipher and digest classes

public class IDS extends Provider
{
    private static Properties self;

    static {
        // IDS provider to hold info on loaded security lib classes

        self = new Properties();
        init(self);
    }

    public IDS()
    {
	super("IDS",3.5, "Sample Vendor Security Provider Version 3.5.");
        init(this);
    }

// -----------------------------------------------------------------------------

    private static void init(Properties p)
    {
	p.put("Cipher.DES/CBC/NONE", "j102.security.DES");
	p.put("Cipher.3DES/CBC/NONE", "j102.security.DES3");
	p.put("Cipher.DES40/CBC/NONE", "j102.security.DES");
	p.put("Cipher.BLOWFISH/CBC/NONE", "j102.security.Blowfish");
	p.put("Cipher.NULL/ECB/NONE", "j102.security.Null");
	p.put("MessageDigest.MD5", "j102.security.MD5");
	p.put("MessageDigest.SHA", "j102.security.SHA");
    }

// -----------------------------------------------------------------------------

    public static byte[] getRawKey(Key key)throws InvalidKeyException
    {
	// get a raw key from a key

	if(!(key.getFormat().equals("RAW")))
		throw new InvalidKeyException("RAW key format required.");

	return key.getEncoded();
    }

// -----------------------------------------------------------------------------

    public static void checkIV(FeedbackCipher fc)
    {
	// ensure the correct size IV is in place

	byte[] iv=fc.getInitializationVector();
	int req=fc.getInitializationVectorLength();

	if(iv==null || iv.length!=req)
        {
            fc.setInitializationVector(new byte[req]);
        }
    }

// -----------------------------------------------------------------------------

    public static String getInfo(String alg)
    {
        // get info about the provider
        return self.getProperty(alg);
    }

// -----------------------------------------------------------------------------

}
