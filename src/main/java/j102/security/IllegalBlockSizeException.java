/*
 * Unchecked exception for input that does not fit a cipher's block size.
 */
package j102.security;

public class IllegalBlockSizeException extends RuntimeException
{

// -----------------------------------------------------------------------------

    public IllegalBlockSizeException(int need,int get)
    {
	// For example, (8, 13) gives "Input size 13, block size 8".
	super("Input size "+get+", block size "+need);
    }

// -----------------------------------------------------------------------------

    public IllegalBlockSizeException(String s)
    {
        super(s);
    }

// -----------------------------------------------------------------------------

}
