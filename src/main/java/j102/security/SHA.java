/*
 * Computes a 160-bit SHA-1 digest by packing input bytes big-endian straight into a 16-word block
 * array and compressing each full 64-byte block into five chaining words. Here count holds bytes,
 * and its low six bits give the position in the block. compute overwrites the block array with
 * expanded words, so each new block must rebuild every word rather than OR into old values.
 * engineDigest pads, adds the bit length, writes the words big-endian and resets.
 */
package j102.security;

/**
* SHA-1 消息摘要算法的实现.
*/
public class SHA extends MessageDigest implements Cloneable {

    private int h0, h1, h2, h3, h4;

    public SHA() {
        super("SHA");
        engineReset();
    }

    private int[] w = new int[16];

    /**
     * Bytes fed so far; the low six bits are the position in the current block.
     */
    private long count;

    public Object clone() throws CloneNotSupportedException {
        // Object.clone already copies the chaining words and count, so only w needs its own copy.
        SHA sha = (SHA)super.clone();
        sha.w = new int[w.length];
        System.arraycopy(w, 0, sha.w, 0, w.length);
        return sha;
    }

    public void engineUpdate(byte b) {
        int offset = (int)count & 0x3f;
        // Bit shift for this byte within its word, high byte first: a position mod 4 of 0, 1, 2 or
        // 3 gives 24, 16, 8 or 0.
        int shift = (~offset & 3) << 3;

        int t = offset >>> 2;

        if (shift == 24) {
            // The first byte of a word replaces the whole word, clearing bits left by the previous
            // block's expansion; sign extension touches only bits that are shifted away.
            w[t] = (b) << 24;
        } else {
            w[t] |= (b & 0xff) << shift;
            // Words end at offsets 3, 7, up to 63, and only offset 63 ends the block.
            if ((offset & 0x3f) == 63) compute();
        }
        count++;
    }

    public void engineUpdate(byte[] b, int i, int len) {
        // Goes byte by byte until count is a multiple of 4, so whole words can then be stored.
        while (len > 0 && ((int)count & 3) != 0) {
            engineUpdate(b[i++]);
            len--;
        }
        while (len >= 4) {
            int t = ((int)count & 0x3f) >> 2;
            w[t] = (b[i] << 24) +
                   ((b[i+1] & 0xff) << 16) +
                   ((b[i+2] & 0xff) << 8) +
                   ((b[i+3] & 0xff));
            count += 4;
            // A block is complete when count reaches a multiple of 64.
            if (((int)count & 0x3f) == 0) compute();
            len -= 4; i += 4;
        }
        while (len-- > 0) engineUpdate(b[i++]);
    }

    public void engineReset() {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;
        count = 0;
    }

    public byte[] engineDigest() {
        // The bit length is captured before padding changes count; for example, 3 bytes gives 24.
        long count0 = count << 3;

        engineUpdate((byte)0x80);

        while ((int)(count & 0x3f) != 56) engineUpdate((byte)0);

        // After the 0x80 byte, zeros run up to position 56, passing through a compute if the
        // position was already past 56; the length then fills words 14 and 15, high word first.
        w[14] = (int)(count0 >>> 32);
        w[15] = (int)(count0);
        // Keeps count consistent with the 8 length bytes placed directly in w.
        count += 8;
        compute();

        byte[] b = new byte[20];
        b[0] = (byte)(h0 >>> 24);
        b[1] = (byte)(h0 >>> 16);
        b[2] = (byte)(h0 >>> 8);
        b[3] = (byte)(h0);

        b[4] = (byte)(h1 >>> 24);
        b[5] = (byte)(h1 >>> 16);
        b[6] = (byte)(h1 >>> 8);
        b[7] = (byte)(h1);

        b[8] = (byte)(h2 >>> 24);
        b[9] = (byte)(h2 >>> 16);
        b[10] = (byte)(h2 >>> 8);
        b[11] = (byte)(h2);

        b[12] = (byte)(h3 >>> 24);
        b[13] = (byte)(h3 >>> 16);
        b[14] = (byte)(h3 >>> 8);
        b[15] = (byte)(h3);

        b[16] = (byte)(h4 >>> 24);
        b[17] = (byte)(h4 >>> 16);
        b[18] = (byte)(h4 >>> 8);
        b[19] = (byte)(h4);

        engineReset();
        return b;
    }

    private int schedule(int t) {
        // In the circular 16-word window, these indexes are the words from 3, 8, 14 and 16 steps
        // back; the result replaces the oldest word.
        int x = w[(t + 13) & 0xf] ^ w[(t + 8) & 0xf] ^ w[(t + 2) & 0xf] ^ w[t];
        return w[t] = (x << 1) | (x >>> 31);
    }

    private void compute() {
        int[] w = this.w;

        // load hash into local variable
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;

        // 80 轮运算
        int i = 0;
        // The first 16 steps use the block words as loaded; later steps expand them through
        // schedule.
        while (i < 16) {
            // Rotates a left by 5 and takes bits of c where b is 1 and bits of d where b is 0.
            int temp = ((a << 5) | (a >>> 27)) +
                       ( (b & (c ^ d)) ^ d ) + e + w[i] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 20) {
            int temp = ((a << 5) | (a >>> 27)) +
                       ( (b & (c ^ d)) ^ d ) + e + schedule(i & 0xf) + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 40) {
            int temp = ((a << 5) | (a >>> 27)) +
                       (b ^ c ^ d) + e + schedule(i & 0xf) + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 60) {
            // Takes the bitwise majority of b, c and d.
            int temp = ((a << 5) | (a >>> 27)) +
                       (((b | c) & d) | (b & c)) + e + schedule(i & 0xf) + 0x8f1bbcdc;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 80) {
            int temp = ((a << 5) | (a >>> 27)) +
                       (b ^ c ^ d) + e + schedule(i & 0xf) + 0xca62c1d6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }

        // Adds the block result into the chaining words with wrapping addition.
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
    }
}
