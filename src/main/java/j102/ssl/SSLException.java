/*
 * Carries SSL failures as a SocketException, so socket error handlers catch them too.
 */
package j102.ssl;

import java.net.SocketException;

public class SSLException extends SocketException
{
    public SSLException ()
    {
        super ();
    }

    
    public SSLException (String message)
    {
        super  (message);
    }
    
}
