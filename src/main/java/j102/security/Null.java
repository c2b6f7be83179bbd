package j102.security;

/**
 * Cipher that passes data through unchanged.
*/

public class Null extends Cipher {

    /**
     * Returns the block size
    */

    protected int engineBlockSize() {
        return 1;
    }

    /**
     * Copies the input data unchanged into the output buffer.
     * @param input the input buffer
     * @param inputOffset the buffer's offset
     * @param inputLen the buffer's length
     * @param output the buffer to hold the output data.
     * @param outputOffset the output buffer's offset
     * @return the number of bytes copied
     * @exception NullPointerException if the buffer given is null.
    */

    protected int engineUpdate(byte[] input, int inputOffset,
                                int inputLen, byte[] output,
                                int outputOffset) {
        System.arraycopy(input, inputOffset, output, outputOffset, inputLen);
        return inputLen;
    }

    /**
     * Does nothing.
     * @param key the key param. Neither used nor checked.
    */

    protected void engineInitEncrypt(Key key) throws InvalidKeyException {
    }

    /**
     * Does nothing.
     * @param key the key param. Neither used nor checked.
    */

    protected void engineInitDecrypt(Key key) throws InvalidKeyException {
    }
}
