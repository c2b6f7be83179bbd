/*
 * Extends java.util.Random with output bytes drawn from a 20-byte SHA hash. When those bytes run
 * out, 4 bytes from Random's own generator are hashed together with the old hash to form the next
 * one. Initial seed bytes come from the platform's java.security.SecureRandom.
 */
package j102.security;

import java.util.Random;

/**
 * 基于 SHA-1 的伪随机数生成器.
 * 种子经 SHA 摘要后的散列作为输出字节, 20 字节用完后重新播种.
 */
public class SecureRandom extends Random {

  /**
   * 用于生成散列的 SHA-1 摘要.
   */
  MessageDigest sha = new SHA();

  /**
   * 当前散列值, 作为随机字节的来源.
   */
  byte[] hash;

  /**
   * hash 中下一个可用字节的位置.
   */
  int index;

  /**
   * 检测是否运行在 JDK 1.0.x 上.
   */
  private static boolean jdk102 =
         System.getProperty("java.version").startsWith("1.0");

  private SecureRandom(int len) {
      super();
      // With len 0 the hash is an empty array, which the public byte-array constructor then
      // replaces.
      hash = getSeed(len);
      index = 0;
  }

  /**
   * 用给定的种子构造; 种子为空时使用系统熵源的种子.
   * @param set setSeed的数据.
   */
  public SecureRandom(byte[] set) { 
      this(0);
      if (set.length > 0) {
          // Hashes the empty hash with the given seed, so the result is the SHA of the seed alone.
          setSeed(set);
      } else {
          hash = sha.digest(getSeed(20));
      }
  }

  /**
   * 使用系统熵源的种子构造.
   */
  public SecureRandom() {
      this(20);
      hash = sha.digest(hash);
  }

  /**
   * 将旧散列与新种子一起摘要, 生成新的散列.
   */
  public synchronized void setSeed(byte[] set) {
      sha.update(hash);
      // digest resets the SHA, leaving it ready for the next reseed.
      hash = sha.digest(set);
      index = 0;
  }

  public synchronized void setSeed(long seed) {
      // 父类构造期间 hash 尚未初始化, 交给 Random 处理
      if (hash == null) {
          super.setSeed(seed);
      } else {
          // The seed becomes 8 bytes, low byte first.
          setSeed( getBytes( seed, 8 ) );
      }
  }

  /**
   * 从散列中取出所需位数, 散列用完后重新播种.
   */
  protected synchronized int next(int bits) {
      int ret = 0;
      // Rounds the request up to whole bytes, and the final shift drops the extra low bits; for
      // example, bits 31 takes 4 bytes and shifts right by 1.
      int bytes = (bits + 7) >> 3;
      int in = bytes;
      while (in-- > 0) {
          if (index >= 20) {
              setSeed( getBytes(jdk102 ? nextInt(): super.next(32), 4) );
          }
          // Bytes are taken in hash order, the first one ending up highest.
          ret = (ret << 8) + (hash[index++] & 0xFF);
      }
      return ret >>> (bytes * 8 - bits);
  }

  /**
   * 每次 next(32) 提供 4 个字节.
   */
  public void nextBytes(byte[] output) {
      for(int i=0;;) {
          int bits = 0;
          for (int s = 0; s < 4; s++) {
              if (i == output.length) {
                  return;
              }
              // One next(32) supplies 4 output bytes, low byte first; leftover bytes of the last
              // call are dropped, so 6 bytes use two calls.
              bits = s == 0 ? next( 32 ) : bits >> 8;
              output[ i++ ] = ( byte ) bits;
          }
      }
  }

  /**
   * 将 long 按低字节在前转换为 octetLength 个字节.
   */
  public static byte[] getBytes(long l, int octetLength) {
      byte[] ret = new byte[octetLength];
      for (int i = 0; i < octetLength; i++) {
          // Example: 0x0102 with length 2 gives 0x02 then 0x01.
          ret[ i ] = (byte) l;
          l >>= 8;
      }
      return ret;
  }

  /**
   * 从系统的熵源生成 octetLength 字节的种子.
   */
  public static byte[] getSeed(int octetLength) {
      byte[] b = new byte[ octetLength ];
      // Uses the platform generator, not this class.
      new java.security.SecureRandom().nextBytes(b);
      return b;
  }
}
