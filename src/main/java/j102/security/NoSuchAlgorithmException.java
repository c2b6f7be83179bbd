/*
 * Checked exception thrown when a named digest class cannot be created.
 */
package j102.security;

public class NoSuchAlgorithmException extends Exception {

    public NoSuchAlgorithmException() {
        super();
    }

    public NoSuchAlgorithmException(String s) {
        super(s);
    }
}
