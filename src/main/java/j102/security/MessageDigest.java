/*
 * Gives digest classes one public API: update, digest and reset forward to the engine methods a
 * subclass supplies, and getInstance creates a subclass by name through reflection.
 */
package j102.security;

public abstract class MessageDigest {

    private String alg;

    public void update(byte b) {
        engineUpdate(b);
    }

    public void update(byte[] buffer, int offset, int len) {
        engineUpdate(buffer, offset, len);
    }

    public void update(byte[] buffer) {
        // Goes through the three-argument update, so a subclass that overrides that method also
        // receives whole-array updates.
        update(buffer, 0, buffer.length);
    }

    public byte[] digest() {
        return engineDigest();
    }

    public byte[] digest(byte[] buf) {
        update(buf, 0, buf.length);
        return digest();
    }

    public void reset() {
        engineReset();
    }

    protected abstract byte[] engineDigest();
    protected abstract void engineUpdate(byte b);
    protected abstract void engineUpdate(byte[] buffer, int offset, int len);
    protected abstract void engineReset();

    public MessageDigest(String algorithm) {
        alg = algorithm;
    }

    public static MessageDigest getInstance(String algorithm)
        throws NoSuchAlgorithmException {
        try {
            // Loads j102.security plus the name, so "SHA" gives j102.security.SHA, which needs a
            // public no-argument constructor; a missing class, a failed construction or the wrong
            // type all become NoSuchAlgorithmException.
            return (MessageDigest)Class.forName(
                "j102.security." + algorithm).newInstance();
        } catch (Exception ex) {
            throw new NoSuchAlgorithmException(algorithm);
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // Object.clone throws CloneNotSupportedException unless the subclass implements Cloneable.
        return super.clone();
    }

    public String getAlgorithm() {
        return alg;
    }
}
