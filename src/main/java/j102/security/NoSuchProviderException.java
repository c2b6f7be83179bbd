/*
 * Checked exception carrying an optional detail message and no other state.
 */
package j102.security;

public class NoSuchProviderException extends Exception {

    public NoSuchProviderException() {
        super();
    }

    public NoSuchProviderException(String s) {
        super(s);
    }
}
