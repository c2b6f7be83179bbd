/*
 * Computes a 128-bit MD5 digest incrementally: bytes are staged in a 64-byte buffer, and each full
 * block is folded into four chaining words by compute, which runs 64 steps built from the FF, GG,
 * HH and II helpers. The count field tracks input length in bits, and its low bits give the next
 * buffer slot, so both update paths and engineDigest must advance it in step with every byte
 * written. engineDigest pads the message through the ordinary update path, writes the chaining
 * words out little-endian and then resets, so one instance can hash several messages in turn.
 */
package j102.security;

public class MD5 extends MessageDigest implements Cloneable {

    public MD5() {
        super("MD5");
        // Field initializers have already run when the constructor body starts, so the arrays
        // exist here; the reset loads the starting chaining words and a zero length.
        engineReset();
    }

    /**
     * Chaining words A to D; compute adds each block's result into them.
     */
    private int[] hash = new int[4];
    /**
     * Scratch space for the 16 little-endian words of the block being compressed, reused for every
     * block.
     */
    private int[] hashBuf = new int[16];
    private byte[] buffer = new byte[64];
    /**
     * Holds the finished digest before it is copied out; engineReset clears it.
     */
    private byte[] bits = new byte[16];
    /**
     * Message length in bits, not bytes; bits 3 to 8 give the position in the 64-byte buffer.
     */
    private long count;

    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies count and the array references, so each array is replaced with a
        // copy below; shared arrays would let the two instances change each other's state.
        MD5 sha = (MD5)super.clone();

        sha.hash = new int[hash.length];
        System.arraycopy(hash, 0, sha.hash, 0, hash.length);
        sha.hashBuf = new int[hashBuf.length];
        System.arraycopy(hashBuf, 0, sha.hashBuf, 0, hashBuf.length);
        sha.buffer = new byte[buffer.length];
        System.arraycopy(buffer, 0, sha.buffer, 0, buffer.length);
        sha.bits = new byte[bits.length];
        System.arraycopy(bits, 0, sha.bits, 0, bits.length);

        return sha;
    }

    protected void engineReset() {
        count = 0;
        hash[0] = 0x67452301;
        hash[1] = 0xefcdab89;
        hash[2] = 0x98badcfe;
        hash[3] = 0x10325476;
        for (int i = 0; i < bits.length; i++) {
            bits[i] = 0;
        }
    }

    protected void engineUpdate(byte b) {
        // Turns bits into a byte position within the block; the int cast keeps enough low bits for
        // the mask. Example: after 70 bytes count is 560 and the index is 6.
        int index = ((int)count >>> 3) & 0x3f;
        count += 8;
        buffer[index] = b;
        // Slot 63 completes a block, so it is compressed at once and the next byte lands at index
        // 0.
        if (index >= 63) {
            compute(buffer, 0);
        }
    }

    protected void engineUpdate(byte[] b, int offset, int len) {
        int i = offset;
        int n = len;
        while (n > 0) {
            int index = ((int)count >>> 3) & 0x3f;
            // Whole blocks are compressed straight from the caller's array when the buffer is
            // empty; with exactly 64 bytes left the byte path is taken, which still compresses on
            // the 64th byte.
            if (index == 0 && n > 64) {
                count += 8 * 64;
                // compute reads the 64 bytes at b[i] directly, so no copy into buffer is needed.
                compute(b, i);
                n -= 64;
                i += 64;
            } else {
                count += 8;
                buffer[index] = b[i++];
                if (index >= 63) {
                    compute(buffer, 0);
                }
                --n;
            }
        }
    }

    protected byte[] engineDigest() {
        // The length in bits is captured before padding changes count and is stored low byte
        // first.
        byte[] bc = new byte[8];
        for (int i = 0; i < 8; i++) {
            bc[i] = (byte)(count >>> (8 * i));
        }
        int index = ((int)count >>> 3) & 0x3f;
        // Pads so the position reaches 56, leaving room for the 8 length bytes. Example: 3 bytes
        // gives index 3 and padLen 53, and 3+53+8 = 64 fills one block; index 60 gives padLen 60,
        // spilling into a second block that ends at 128.
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        byte[] padding = new byte[padLen];
        // A single 1 bit follows the message; the rest of the padding stays zero.
        padding[0] = (byte)128;
        engineUpdate(padding, 0, padLen);
        // These 8 bytes complete the last block, which triggers the final compute.
        engineUpdate(bc, 0, 8);

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Each chaining word is written low byte first.
                bits[i*4+j] = (byte)(hash[i] >>> (j*8));
            }
        }

        byte[] digest = new byte[16];
        System.arraycopy(bits, 0, digest, 0, 16);
        // The reset comes after the copy because engineReset zeroes bits.
        engineReset();
        return digest;
    }

    /**
     * Adds the selecting function of b, c and d, the message word and the step constant to a,
     * rotates left by s and adds b, with all arithmetic wrapping modulo 2^32; GG, HH and II differ
     * only in the Boolean function.
     */
    private int FF(int a, int b, int c, int d, int x, int s, int ac) {
        a += ((b & c) | (~b & d)) + x + ac;
        return ((a << s) | (a >>> (32-s))) + b;
    }
    private int GG(int a, int b, int c, int d, int x, int s, int ac) {
        a += ((b & d) | (c & ~d)) + x + ac;
        return ((a << s) | (a >>> (32-s))) + b;
    }
    private int HH(int a, int b, int c, int d, int x, int s, int ac) {
        a += (b ^ c ^ d) + x + ac;
        return ((a << s) | (a >>> (32-s))) + b;
    }
    private int II(int a, int b, int c, int d, int x, int s, int ac) {
        a += (c ^ (b | ~d)) + x + ac;
        return ((a << s) | (a >>> (32-s))) + b;
    }
    /**
     * Rotation amounts per round and step position; all lie between 4 and 23, so the shifts by s
     * and 32-s stay in range.
     */
    private static final int S11 = 7;
    private static final int S12 = 12;
    private static final int S13 = 17;
    private static final int S14 = 22;
    private static final int S21 = 5;
    private static final int S22 = 9;
    private static final int S23 = 14;
    private static final int S24 = 20;
    private static final int S31 = 4;
    private static final int S32 = 11;
    private static final int S33 = 16;
    private static final int S34 = 23;
    private static final int S41 = 6;
    private static final int S42 = 10;
    private static final int S43 = 15;
    private static final int S44 = 21;

    /**
     * The parameter shadows the buffer field, so a block can be read either from the internal
     * buffer or from any caller array with 64 bytes at the offset.
     */
    private void compute(byte[] buffer, int offset) {
        int a, b, c, d;
        int[] M = hashBuf;

        a = hash[0];
        b = hash[1];
        c = hash[2];
        d = hash[3];

        for (int i = 0; i < 16; i++) {
            // Builds each word little-endian, with byte 0 lowest; masking with 0xff stops negative
            // bytes from sign-extending.
            M[i] = buffer[i*4+offset] & 0xff;
            for (int j = 1; j < 4; j++) {
                M[i] += (buffer[i*4+j+offset] & 0xff) << (j*8);
            }
        }

        // Each step updates one of a, b, c and d in rotation, and each round reads all 16 words in
        // its own order.
        a = FF ( a, b, c, d, M[ 0], S11, -680876936); /* 1 */
        d = FF ( d, a, b, c, M[ 1], S12, -389564586); /* 2 */
        c = FF ( c, d, a, b, M[ 2], S13,  606105819); /* 3 */
        b = FF ( b, c, d, a, M[ 3], S14,-1044525330); /* 4 */
        a = FF ( a, b, c, d, M[ 4], S11, -176418897); /* 5 */
        d = FF ( d, a, b, c, M[ 5], S12, 1200080426); /* 6 */
        c = FF ( c, d, a, b, M[ 6], S13,-1473231341); /* 7 */
        b = FF ( b, c, d, a, M[ 7], S14,  -45705983); /* 8 */
        a = FF ( a, b, c, d, M[ 8], S11, 1770035416); /* 9 */
        d = FF ( d, a, b, c, M[ 9], S12,-1958414417); /* 10 */
        c = FF ( c, d, a, b, M[10], S13,     -42063); /* 11 */
        b = FF ( b, c, d, a, M[11], S14,-1990404162); /* 12 */
        a = FF ( a, b, c, d, M[12], S11, 1804603682); /* 13 */
        d = FF ( d, a, b, c, M[13], S12,  -40341101); /* 14 */
        c = FF ( c, d, a, b, M[14], S13,-1502002290); /* 15 */
        b = FF ( b, c, d, a, M[15], S14, 1236535329); /* 16 */

        a = GG ( a, b, c, d, M[ 1], S21, -165796510); /* 17 */
        d = GG ( d, a, b, c, M[ 6], S22,-1069501632); /* 18 */
        c = GG ( c, d, a, b, M[11], S23,  643717713); /* 19 */
        b = GG ( b, c, d, a, M[ 0], S24, -373897302); /* 20 */
        a = GG ( a, b, c, d, M[ 5], S21, -701558691); /* 21 */
        d = GG ( d, a, b, c, M[10], S22,   38016083); /* 22 */
        c = GG ( c, d, a, b, M[15], S23, -660478335); /* 23 */
        b = GG ( b, c, d, a, M[ 4], S24, -405537848); /* 24 */
        a = GG ( a, b, c, d, M[ 9], S21,  568446438); /* 25 */
        d = GG ( d, a, b, c, M[14], S22,-1019803690); /* 26 */
        c = GG ( c, d, a, b, M[ 3], S23, -187363961); /* 27 */
        b = GG ( b, c, d, a, M[ 8], S24, 1163531501); /* 28 */
        a = GG ( a, b, c, d, M[13], S21,-1444681467); /* 29 */
        d = GG ( d, a, b, c, M[ 2], S22,  -51403784); /* 30 */
        c = GG ( c, d, a, b, M[ 7], S23, 1735328473); /* 31 */
        b = GG ( b, c, d, a, M[12], S24,-1926607734); /* 32 */

        a = HH ( a, b, c, d, M[ 5], S31,    -378558); /* 33 */
        d = HH ( d, a, b, c, M[ 8], S32,-2022574463); /* 34 */
        c = HH ( c, d, a, b, M[11], S33, 1839030562); /* 35 */
        b = HH ( b, c, d, a, M[14], S34,  -35309556); /* 36 */
        a = HH ( a, b, c, d, M[ 1], S31,-1530992060); /* 37 */
        d = HH ( d, a, b, c, M[ 4], S32, 1272893353); /* 38 */
        c = HH ( c, d, a, b, M[ 7], S33, -155497632); /* 39 */
        b = HH ( b, c, d, a, M[10], S34,-1094730640); /* 40 */
        a = HH ( a, b, c, d, M[13], S31,  681279174); /* 41 */
        d = HH ( d, a, b, c, M[ 0], S32, -358537222); /* 42 */
        c = HH ( c, d, a, b, M[ 3], S33, -722521979); /* 43 */
        b = HH ( b, c, d, a, M[ 6], S34,   76029189); /* 44 */
        a = HH ( a, b, c, d, M[ 9], S31, -640364487); /* 45 */
        d = HH ( d, a, b, c, M[12], S32, -421815835); /* 46 */
        c = HH ( c, d, a, b, M[15], S33,  530742520); /* 47 */
        b = HH ( b, c, d, a, M[ 2], S34, -995338651); /* 48 */

        a = II ( a, b, c, d, M[ 0], S41, -198630844); /* 49 */
        d = II ( d, a, b, c, M[ 7], S42, 1126891415); /* 50 */
        c = II ( c, d, a, b, M[14], S43,-1416354905); /* 51 */
        b = II ( b, c, d, a, M[ 5], S44,  -57434055); /* 52 */
        a = II ( a, b, c, d, M[12], S41, 1700485571); /* 53 */
        d = II ( d, a, b, c, M[ 3], S42,-1894986606); /* 54 */
        c = II ( c, d, a, b, M[10], S43,   -1051523); /* 55 */
        b = II ( b, c, d, a, M[ 1], S44,-2054922799); /* 56 */
        a = II ( a, b, c, d, M[ 8], S41, 1873313359); /* 57 */
        d = II ( d, a, b, c, M[15], S42,  -30611744); /* 58 */
        c = II ( c, d, a, b, M[ 6], S43,-1560198380); /* 59 */
        b = II ( b, c, d, a, M[13], S44, 1309151649); /* 60 */
        a = II ( a, b, c, d, M[ 4], S41, -145523070); /* 61 */
        d = II ( d, a, b, c, M[11], S42,-1120210379); /* 62 */
        c = II ( c, d, a, b, M[ 2], S43,  718787259); /* 63 */
        b = II ( b, c, d, a, M[ 9], S44, -343485551); /* 64 */

        // Adds the block result into the chaining words with wrapping addition.
        hash[0] += a;
        hash[1] += b;
        hash[2] += c;
        hash[3] += d;
    }
}
