/*
 * Access to a chaining cipher's initialization vector and its required length, as used by
 * IDS.checkIV.
 */
package j102.security;

public interface FeedbackCipher
{

    public void setInitializationVector(byte[] b);
    public byte[] getInitializationVector();
    public int getInitializationVectorLength();

}
