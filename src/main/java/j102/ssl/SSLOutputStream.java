/*
 * Packs written bytes into SSLv3 records and sends them on a wrapped stream when a record fills or
 * flush() is called. Until setCipher runs, records go out as they are; after it, each record gets
 * a MAC, block padding and encryption. Payloads of handshake records also feed the md5 and sha
 * digests shared with the owning socket. The type byte is read only at flush time, so callers
 * flush before calling setContentType for a new type.
 */
package j102.ssl;

import j102.security.Cipher;
import j102.security.MessageDigest;

import java.io.IOException;
import java.io.OutputStream;

public class SSLOutputStream extends OutputStream {
  protected OutputStream sout;

  protected byte[] oBuf;
  protected int oPos;

  protected Cipher cipher;
  protected byte[] key;
  protected int pad;
  protected MessageDigest md;
  protected byte[] eBuf;

  protected byte[] seq_num;
  protected int mac_pad_size;
  protected int hash_size;

  protected MessageDigest md5, sha;

  private static final int LIMIT = 16384;


  protected SSLOutputStream(SSLSocket parent, OutputStream out) throws IOException {
    sout = out;
    // Leaves 128 bytes past LIMIT for the MAC and padding that flush appends after the payload.
    oBuf = new byte[16512];
    // Positions 0 to 4 hold the record header: type, version 3.0 and a two-byte length.
    oPos = 5;
    cipher = null;
    md5 = parent.md5;
    sha = parent.sha;

    oBuf[1] = 3;
    oBuf[2] = 0;
    // oBuf[3] & [4] get updated when we flush
  }

  /**
   * Call once keys are agreed; seq_num starts at zero, and every later flush encrypts.
   */
  protected void setCipher(SSLContext ctx) throws SSLException {
    cipher = ctx.newCipher(true);
    key = ctx.clientMacKey();

    md = ctx.newMAC();
    pad = ctx.blockCipher() ? cipher.blockSize() : 0;

    eBuf = new byte[16512];
    seq_num = new byte[8];
    // Matches the pad_1/pad_2 lengths used for MD5 (48) and SHA (40).
    mac_pad_size = ctx.isMD5() ? 48 : 40;
    hash_size = ctx.hash_size;
  }

  protected void setContentType(int c) {
    oBuf[0] = (byte) c;
  }

  // Helpers

  protected void write(int i, int w) throws IOException {
    byte[] oBuf = this.oBuf;
    int oPos;
    
    if ((LIMIT - this.oPos) < w)
      flush();
      
    // Writes i big-endian in w bytes, e.g. w=3, i=0x0102 gives 00 01 02.
    oBuf[oPos = (this.oPos += w) - 1] = (byte) i;
    
    if (w > 1)
      oBuf[oPos - 1] = (byte) (i >> 8);
      
    if (w > 2)
      oBuf[oPos - 2] = (byte) (i >> 16);
      
    if (w > 3)
      oBuf[oPos - 3] = (byte) (i >> 24);
  }

  protected void write(byte[] b, int l) throws IOException {
    write(b.length, l);
    write(b, 0, b.length);
  }

  // Overriden

  public void write(int c) throws IOException {
    byte[] oBuf = this.oBuf;
    
    if ((LIMIT - oPos) < 1)
      flush();

    oBuf[oPos++] = (byte) (c & 0xFF);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    byte[] oBuf = this.oBuf;
    int delta;

    // Fills the buffer up to LIMIT and flushes, so each record carries at most 16379 payload
    // bytes.
    while ((delta = LIMIT - oPos) < len) {
      System.arraycopy(b, off, oBuf, oPos, delta);
      oPos += delta;
      off += delta;
      len -= delta;

      flush();
    }

    System.arraycopy(b, off, oBuf, oPos, len);
    oPos += len;
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public void flush() throws IOException {
    int msgLen = oPos - 5;
    byte[] oBuf = this.oBuf;
    
    if (msgLen == 0) {
      return;
    }
    
    // Size of Message
    oBuf[3] = (byte) ((msgLen >> 8) & 0xFF);
    oBuf[4] = (byte) (msgLen & 0xFF);
    
    // Update hashes
    if (oBuf[0] == SSLSocket.HANDSHAKE) {
      md5.update(oBuf, 5, msgLen);
      sha.update(oBuf, 5, msgLen);
    }
    
    if (cipher == null) {
      // NULL
      sout.write(oBuf, 0, oPos);
      
    } else {
      // MAC
      md.update(key);
      md.update(SSLSocket.pad_1, 0, mac_pad_size);
      md.update(seq_num);
      // Advances the sequence number after hashing it, so the next record uses the next value.
      SSLInputStream.increment(seq_num);
      md.update(oBuf[0]);
      // Covers the length bytes and the payload.
      md.update(oBuf, 3, oPos - 3);
      byte[] tmpHash = md.digest();    // reset() implied
      md.update(key);
      md.update(SSLSocket.pad_2, 0, mac_pad_size);
      byte[] hash = md.digest(tmpHash); // reset() implied
      System.arraycopy(hash, 0, oBuf, oPos, hash.length);

      // Pad
      int dataLen = oPos + hash.length - 5;
      int padLen = 0;
      
      if (pad > 0) {
        // E.g. pad=8, dataLen=37: padLen=3, dataLen=40, and the last byte becomes 2; a full block
        // is added when dataLen is already a multiple.
        padLen = pad - (dataLen % pad);
        dataLen += padLen;
        oBuf[dataLen - 1 + 5] = (byte) (padLen - 1);
      }
      
      // Encrypt
      int eLen = cipher.outBufferSize(dataLen);
      
      if (eLen + 5 > eBuf.length)
        eBuf = new byte[eLen + 5];
      
      // Copies the type and version; the length is replaced by the encrypted size.
      System.arraycopy(oBuf, 0, eBuf, 0, 3);
      eBuf[3] = (byte) ((eLen >> 8) & 0xFF);
      eBuf[4] = (byte) (eLen & 0xFF);
      
      cipher.crypt(oBuf, 5, dataLen, eBuf, 5);
      sout.write(eBuf, 0, eLen + 5);
    }
    
    oPos = 5;
    sout.flush();
  }

  /**
   * Closes only the wrapped stream, so call flush first to send any buffered bytes.
   */
  public void close() throws IOException {
    sout.close();
  }
}
