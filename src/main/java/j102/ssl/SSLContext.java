/*
 * Holds one SSL session's state: the offered suites, the chosen suite (this object itself, as a
 * CipherSuite), the session id, the master secret and the key material derived from it. A suite
 * must be chosen before setPreMaster, because the MAC key, cipher key and IV lengths come from the
 * spec fields that choice sets. setPreMaster must then run before newCipher reads the keys. A
 * context can also be loaded from an ASN.1 static-session file, located through setStaticSession
 * or security properties.
 */
package j102.ssl;

import j102.security.ASN1InputStream;
import j102.security.Cipher;
import j102.security.FeedbackCipher;
import j102.security.IDS;
import j102.security.KeyException;
import j102.security.MessageDigest;
import j102.security.NoSuchAlgorithmException;
import j102.security.NoSuchProviderException;
import j102.security.RawKey;
import java.security.Security;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public final class SSLContext extends CipherSuite implements Cloneable
{
    private Vector suites = new Vector (16);

    private byte master[];
    private byte c_mac[];
    private byte s_mac[];
    private byte c_key[];
    private byte s_key[];
    private byte c_IV[];
    private byte s_IV[];
    private byte sid[] = empty;

    private static String PROP_SSFILE = "ids.ssl.staticSession";
    private static String s_file = null;
    private static byte empty[] = new byte [0];


    protected boolean is_sts;
    protected String  keyClass;

    
    public SSLContext ()
    {
    }

    public void setKeyClass (String keyClass)
    {
        this.keyClass = keyClass;
    }

    /**
     * Copies the suite Vector but shares its CipherSuite elements. When a master secret exists,
     * the clone gets its own master and sid and loses the derived keys, so it must call
     * setPreMaster again, with null to reuse the copied master. Without a master, all arrays stay
     * shared with the original.
     */
    public Object clone () throws CloneNotSupportedException
    {
        SSLContext clone = (SSLContext) super.clone();

        clone.suites = (Vector) suites.clone();
        
        if (master != null)
        {
            clone.master = new byte[master.length];
            System.arraycopy (master, 0, clone.master, 0, master.length);

            clone.sid = new byte[sid.length];
            System.arraycopy (sid, 0, clone.sid, 0, sid.length);

            clone.c_IV = clone.s_key =
            clone.s_mac = clone.s_IV = clone.c_key = clone.c_mac = null;
        }
        return clone;
    }
    
    
    public SSLContext (String sp_file) throws IOException
    {
        this ();
        
        FileInputStream fin = new FileInputStream (sp_file);
        ASN1InputStream stream = new ASN1InputStream (fin);
        // Expected layout: a sequence of an ignored integer, an integer that must be at least 3, a
        // two-byte suite code, the session id and the master secret.
        stream.getSequence();

        stream.getInteger();
        int cipher = stream.getInteger();
        byte[] master_cipher = stream.getOctetString();
        this.sid = stream.getOctetString();
        this.master = stream.getOctetString();
        stream.close();

        if (cipher < 3 || sid.length == 0 || master.length <= 0 && key_size > 0)
            throw new SSLException ("Invalid session file.");
        
        // Builds the big-endian suite code from the first two bytes; masking the low byte keeps
        // its sign out of the high byte, so bytes 0xff, 0x07 give -256 + 7 = (short) 0xff07.
        short code = (short) ((   master_cipher [0] << 8) + (master_cipher [1] & 0xff));
        setCipherSuite (code);
        is_sts = true;        
    }
    
    
    public static SSLContext getStaticContext () throws IOException
    {
        String s_file = getStaticSession ();
        if (s_file == null)
            throw new SSLException ("Security property "+PROP_SSFILE+" not set.");
        return new SSLContext (s_file);
    }

    /**
     * Checks a path given to setStaticSession first, then the property suffixed with the user name
     * if that name can be read, then the plain property; returns null if none is set.
     */
    public static String getStaticSession ()
    {
        if (s_file != null)
            return s_file;

        String user = null, prop;
        try
        {
            user = System.getProperty ("user.name");
        }
        catch (SecurityException e) {}
                
        if (user != null && (prop = getProp (PROP_SSFILE+'.'+user)) != null)
            return prop;
           
        return getProp (PROP_SSFILE);
    }

    private static String getProp (String prop)
    {
        try
        {
            return Security.getProperty (prop);
        }
        catch (SecurityException e)
        {
            throw new SecurityException ("Applet was not signed.");
        }
    }

    public static void setStaticSession (String file_name)
    {
        s_file = file_name;
    }
    

    public void addCipherSuite (String name) throws SSLException
    {
        suites.addElement (new CipherSuite (name));
    }   
    
    public void addCipherSuite (short code) throws SSLException
    {
        suites.addElement (new CipherSuite (code));
    }   
    
    public static SSLContext getDefaultContext () throws SSLException
    {
        SSLContext ctx = new SSLContext ();
        ctx.addCipherSuite ((short) 0xff07);           // RSA_WITH_BLOWFISH_CBC_SHA
        ctx.addCipherSuite ((short) 0x0a);             // RSA_WITH_3DES_EDE_CBC_SHA
        ctx.addCipherSuite ((short) 0xff06);           // DH_ELGAMAL_WITH_BLOWFISH_CBC_SHA
        return ctx;
    }
    

    /**
     * Given a pre-master secret, derives a 48-byte master secret (three 16-byte rounds) and zeroes
     * the pre-master. Given null, it reuses the stored master, as after clone or loading a session
     * file.
     */
    protected void setPreMaster (byte pre[], byte m_rand[], byte s_rand[])
        throws SSLException
    {
        if (pre != null)
        {                       
            master = getHash (pre, s_rand, m_rand, 3);
            clear (pre);
        }
        else if (master == null)
            throw new SSLException ("Master secret not found.");
        
        // Counts the 16-byte rounds needed for two MAC keys, two keys and two IVs, rounded up:
        // DES_CBC_SHA needs 2*(20+8+8) = 72 bytes, so (72+15)/16 = 5 rounds, or 80 bytes.
        int more = (2*(hash_size + key_size + iv_size) + 15) / 16;
        byte b[] = getHash (master, m_rand, s_rand, more);

        // The block is cut into client MAC, server MAC, client key, server key, client IV and
        // server IV, in that order; for DES_CBC_SHA they start at offsets 0, 20, 40, 48, 56 and
        // 64.
        c_mac = new byte[hash_size];
        System.arraycopy (b, 0, c_mac, 0, hash_size);

        s_mac = new byte[hash_size];
        System.arraycopy (b, hash_size, s_mac, 0, hash_size);

        c_key = new byte[key_size];
        System.arraycopy (b, 2*hash_size, c_key, 0, key_size);

        s_key = new byte[key_size];
        System.arraycopy (b, 2*hash_size+key_size, s_key, 0, key_size);

        c_IV = new byte[iv_size];
        System.arraycopy (b, 2*(hash_size+key_size), c_IV, 0, iv_size);

        s_IV = new byte[iv_size];
        System.arraycopy (b, 2*(hash_size+key_size)+iv_size, s_IV, 0, iv_size);

        // Export suites overwrite keys and IVs with MD5 values. Each key comes from five block
        // bytes at 2*hash_size (then the next five) plus both randoms. Each IV comes from the
        // randoms alone, client and server taking them in opposite order. Each digest() resets md,
        // and sizes above MD5's 16 bytes would overrun.
        if (exportable)
        {
            MessageDigest md = newMD5 ();

            md.update (b, hash_size*2, 5);
            md.update (m_rand);
            md.update (s_rand);
            System.arraycopy (md.digest(), 0, c_key, 0, key_size);

            md.update (b, hash_size*2+5, 5);
            md.update (s_rand);
            md.update (m_rand);
            System.arraycopy (md.digest(), 0, s_key, 0, key_size);

            md.update (m_rand);
            md.update (s_rand);
            System.arraycopy (md.digest(), 0, c_IV, 0, iv_size);

            md.update (s_rand);
            md.update (m_rand);
            System.arraycopy (md.digest(), 0, s_IV, 0, iv_size);
        }
        clear (b);
    }
    
    /**
     * Produces 16*more bytes. Round k runs SHA over k+1 copies of the letter 'A'+k, the secret,
     * rand2 and rand1, then MD5 over the secret and that SHA result. The two callers swap the
     * randoms: the master secret passes s_rand as rand1, the key block passes it as rand2.
     */
    private byte[] getHash (byte pre[], byte rand1[], byte rand2[], int more)
        throws SSLException
    {
        MessageDigest md5 = newMD5 ();
        MessageDigest sha  = newSHA ();
        byte b[] = new byte [16*more];
        
        for (int k = 0; k < more; k++)
        {
            byte a[] = new byte [k+1];
            
            for (int i = 0; i <= k; i++)
                a[i] = (byte)(65+k);    // 'A', 'BB', 'CCC' ...    
                
            sha.update (a);
            sha.update (pre);
            sha.update (rand2);
            byte s[] = sha.digest (rand1);
            md5.update (pre);
            System.arraycopy (md5.digest (s), 0, b, k*16, 16);
        }
        return b;
    }
    
    
    protected static void clear (byte b[])
    {
        if (b != null)
            for (int i = b.length; i-- > 0; )
                b [i] = (byte) 0;
    }
 

    /**
     * Puts the chosen suite first if one is set and not yet listed. contains relies on equals,
     * which no class here overrides, so it looks for this very object. Each suite becomes two
     * big-endian bytes, so 0xff07 becomes 0xff, 0x07.
     */
    protected byte[] getCipherSuites ()
    {
        if (getCode () != 0x00 && !suites.contains (this))
            suites.insertElementAt (this, 0);
            
        byte bytes[] = new byte [suites.size () * 2];
        CipherSuite suite;
        
        for (int i = 0, b = 0; b < bytes.length; i++)
        {
            suite = (CipherSuite) suites.elementAt (i);
            short code = suite.getCode ();
            
            bytes [b++] = (byte) (code >> 8 & 0xff);
            bytes [b++] = (byte) (code      & 0xff);
        }
        return bytes;
    }
   

    /**
     * Searches only the offered list, which includes this object only after getCipherSuites has
     * inserted it.
     */
    protected boolean findCipherSuite (short code)
    {
        for (int i = 0; i < suites.size (); i++)
        {
            if (code == ((CipherSuite) suites.elementAt (i)).getCode ())
                return true;
        }
        return false;
    }

    
    /**
     * The accessors return the stored arrays themselves, so a caller that changes or zeroes one
     * changes this context's copy.
     */
    protected byte[] masterSecret ()
    {
        return master;
    }

    protected byte[] clientMacKey ()
    {
        return c_mac;
    }

    protected byte[] serverMacKey ()
    {
        return s_mac;
    }

    protected byte[] clientKey ()
    {
        return c_key;
    }

    protected byte[] serverKey ()
    {
        return s_key;
    }

    protected byte[] clientIV ()
    {
        return c_IV;
    }

    protected byte[] serverIV ()
    {
        return s_IV;
    }

    protected byte[] sessionID ()
    {
        return sid;
    }

    protected void setSID (byte sid[])
    {
        this.sid = sid;
    }
    

    /**
     * With send true, builds an encrypting cipher from the client key and IV; otherwise, a
     * decrypting one from the server key and IV. Block ciphers get "/CBC/NONE" and others
     * "/ECB/NONE" (e.g. "DES/CBC/NONE" from provider "IDS"). The IV is applied only to a
     * FeedbackCipher, and lookup and key errors are rethrown as SSLException.
     */
    public Cipher newCipher (boolean send) throws SSLException
    {
        Cipher cipher = null;
        
        try
        {
            String name = cipherAlgorithm ();
            cipher = Cipher.getInstance (name+(blockCipher ()? "/CBC/NONE":"/ECB/NONE"), "IDS");
            byte tmp[];
            
            if (send)
            {
                cipher.initEncrypt (new RawKey (clientKey (), null));
                tmp = clientIV ();
            }
            else
            {
                cipher.initDecrypt (new RawKey (serverKey (), null));
                tmp = serverIV ();
            }
            
            if (cipher instanceof FeedbackCipher)
                ((FeedbackCipher) cipher).setInitializationVector (tmp);
        }
        catch (KeyException kex)
            { throw new SSLException (kex.toString()); }
        catch (NoSuchAlgorithmException ax)
            { throw new SSLException (ax.toString()); }
        catch (NoSuchProviderException px)
            { throw new SSLException (px.toString()); }
 
        return cipher;
    }

    
    public MessageDigest newMAC () throws SSLException
    {
        return newMAC (macAlgorithm ());
    }
   
    /**
     * Maps the algorithm name to a class name through IDS.getInfo and instantiates that class by
     * reflection; any exception along the way becomes an SSLException naming the algorithm.
     */
    public static MessageDigest newMAC (String name) throws SSLException
    {
        try
        {
            return (MessageDigest)
                Class.forName (IDS.getInfo ("MessageDigest."+name)).newInstance();
        }
        catch (Exception x)
            { throw new SSLException ("Unknown MAC algorithm: "+name); }
    } 

    public static MessageDigest newMD5 () throws SSLException
    {
        return newMAC ("MD5");
    }
    
    public static MessageDigest newSHA () throws SSLException
    {
        return newMAC ("SHA");
    }
    
    
    /**
     * Zeroes the master secret and the session id when the object is collected.
     */
    protected void finalize ()
    {
        clear (master);

        clear (sid);
    }
}
