/*
 * Key holding raw bytes and an algorithm name; the format is always "RAW", and a null algorithm
 * becomes "NONE".
 */
package j102.security;

public class RawKey implements Key {

    private byte[] key;
    private String alg;

    public RawKey(byte[] key, String algorithm) {
        this.key = key;
        alg = (algorithm != null) ? algorithm : "NONE";
    }

    public byte[] getEncoded() {
        return key;
    }

    public String getAlgorithm() {
        return alg;
    }

    public String getFormat() {
        return "RAW";
    }
}
