/*
 * Computes the MD5 digest of a whole byte array as 16 bytes. digest pads the message to a multiple
 * of 64 bytes, loads each 64-byte block as sixteen little-endian words, runs them through four
 * groups of sixteen steps built from roundF, roundG, roundH and roundI, and adds each block's
 * result into a four-word state. That state is local to each call and the constant table is only
 * read, so calls share nothing that changes.
 */
package app.core;

public final class Md5 {
  /**
   * One additive constant per step; the round helpers take a 1-based step number i and read entry
   * i - 1, so the entries must stay in step order.
   */
  private static final int[] roundConstants = new int[] { 0xD76AA478, 0xE8C7B756, 0x242070DB, 0xC1BDCEEE,
                                                          0xF57C0FAF, 0x4787C62A, 0xA8304613, 0xFD469501,
                                                          0x698098D8, 0x8B44F7AF, 0xFFFF5BB1, 0x895CD7BE,
                                                          0x6B901122, 0xFD987193, 0xA679438E, 0x49B40821,
                                                          0xF61E2562, 0xC040B340, 0x265E5A51, 0xE9B6C7AA,
                                                          0xD62F105D, 0x02441453, 0xD8A1E681, 0xE7D3FBC8,
                                                          0x21E1CDE6, 0xC33707D6, 0xF4D50D87, 0x455A14ED,
                                                          0xA9E3E905, 0xFCEFA3F8, 0x676F02D9, 0x8D2A4C8A,
                                                          0xFFFA3942, 0x8771F681, 0x6D9D6122, 0xFDE5380C,
                                                          0xA4BEEA44, 0x4BDECFA9, 0xF6BB4B60, 0xBEBFBC70,
                                                          0x289B7EC6, 0xEAA127FA, 0xD4EF3085, 0x04881D05,
                                                          0xD9D4D039, 0xE6DB99E5, 0x1FA27CF8, 0xC4AC5665,
                                                          0xF4292244, 0x432AFF97, 0xAB9423A7, 0xFC93A039,
                                                          0x655B59C3, 0x8F0CCC92, 0xFFEFF47D, 0x85845DD1,
                                                          0x6FA87E4F, 0xFE2CE6E0, 0xA3014314, 0x4E0811A1,
                                                          0xF7537E82, 0xBD3AF235, 0x2AD7D2BB, 0xEB86D391 };

  /**
   * A null message throws NullPointerException when its length is read; an empty message still
   * yields one 64-byte padded block.
   */
  public static final byte[] digest(final byte[] message) {
    // pad message
    int fill = (119 - (message.length % 64)) % 64 + 1;
    // bit length, widened to long before the shift so that it cannot overflow
    long k = (long)message.length << 3;
    final int[] state = new int[] { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476 };
    // The padded length is always a multiple of 64: fill lies in 1..64 so that length + fill is 56
    // mod 64, e.g. length 0 gives fill 56 and 64 bytes, length 55 gives fill 1 and 64 bytes, and
    // length 56 gives fill 64 and 128 bytes.
    final byte[] padded = new byte[message.length + fill + 8]; // + 8bytes

    int i = 0;

    try {
      System.arraycopy(message, i, padded, i, message.length);
    } catch(final Exception e) {}

    // message end
    padded[message.length] = -128;
    // Bytes after the marker, up to the length field, must be zero.
    for(i = message.length + 1; i < message.length + fill; i++)
      padded[i] = 0;
    // The bit count goes into the last eight bytes, lowest byte first; a 3-byte message gives k =
    // 24, so the field reads 24, 0, 0, 0, 0, 0, 0, 0.
    for(i = padded.length - 8; i < padded.length; i++) {
      padded[i] = ((byte)k);
      k >>>= 8;
    }
    final int[] chunk = new int[16];
    int cursor = 0;
    int word = 0;

    // MAIN LOOP
    for(i = 0; i < padded.length; i += 64) {
      // load the block as 16 little-endian words
      for(word = 0; word < 16; word++) {
        chunk[word] = 0;
        // Bytes are read from the highest address down and shifted up, so the first byte of each
        // group lands in the low bits: bytes 01 02 03 04 give word 0x04030201.
        for(int byt = 3; byt >= 0; byt--) {
          cursor = i + (word << 2) + byt;
          chunk[word] <<= 8;
          chunk[word] += padded[cursor] & 0x00FF;
        }
      }
      // The block is mixed in copies; state changes only after all sixty-four steps.
      int a = state[0];
      int b = state[1];
      int c = state[2];
      int d = state[3];
      // Each step overwrites one working word, cycling a, d, c, b; the arguments are word index,
      // rotation amount and 1-based step number, and this first group reads words 0 to 15 in
      // order.
      a = Md5.roundF(a, b, c, d, 0, 7, 1, chunk);
      d = Md5.roundF(d, a, b, c, 1, 12, 2, chunk);
      c = Md5.roundF(c, d, a, b, 2, 17, 3, chunk);
      b = Md5.roundF(b, c, d, a, 3, 22, 4, chunk);
      a = Md5.roundF(a, b, c, d, 4, 7, 5, chunk);
      d = Md5.roundF(d, a, b, c, 5, 12, 6, chunk);
      c = Md5.roundF(c, d, a, b, 6, 17, 7, chunk);
      b = Md5.roundF(b, c, d, a, 7, 22, 8, chunk);
      a = Md5.roundF(a, b, c, d, 8, 7, 9, chunk);
      d = Md5.roundF(d, a, b, c, 9, 12, 10, chunk);
      c = Md5.roundF(c, d, a, b, 10, 17, 11, chunk);
      b = Md5.roundF(b, c, d, a, 11, 22, 12, chunk);
      a = Md5.roundF(a, b, c, d, 12, 7, 13, chunk);
      d = Md5.roundF(d, a, b, c, 13, 12, 14, chunk);
      c = Md5.roundF(c, d, a, b, 14, 17, 15, chunk);
      b = Md5.roundF(b, c, d, a, 15, 22, 16, chunk);

      // The second group reads word (1 + 5j) mod 16 at its j-th step, starting 1, 6, 11, 0.
      a = Md5.roundG(a, b, c, d, 1, 5, 17, chunk);
      d = Md5.roundG(d, a, b, c, 6, 9, 18, chunk);
      c = Md5.roundG(c, d, a, b, 11, 14, 19, chunk);
      b = Md5.roundG(b, c, d, a, 0, 20, 20, chunk);
      a = Md5.roundG(a, b, c, d, 5, 5, 21, chunk);
      d = Md5.roundG(d, a, b, c, 10, 9, 22, chunk);
      c = Md5.roundG(c, d, a, b, 15, 14, 23, chunk);
      b = Md5.roundG(b, c, d, a, 4, 20, 24, chunk);
      a = Md5.roundG(a, b, c, d, 9, 5, 25, chunk);
      d = Md5.roundG(d, a, b, c, 14, 9, 26, chunk);
      c = Md5.roundG(c, d, a, b, 3, 14, 27, chunk);
      b = Md5.roundG(b, c, d, a, 8, 20, 28, chunk);
      a = Md5.roundG(a, b, c, d, 13, 5, 29, chunk);
      d = Md5.roundG(d, a, b, c, 2, 9, 30, chunk);
      c = Md5.roundG(c, d, a, b, 7, 14, 31, chunk);
      b = Md5.roundG(b, c, d, a, 12, 20, 32, chunk);

      // The third group reads word (5 + 3j) mod 16, starting 5, 8, 11, 14.
      a = Md5.roundH(a, b, c, d, 5, 4, 33, chunk);
      d = Md5.roundH(d, a, b, c, 8, 11, 34, chunk);
      c = Md5.roundH(c, d, a, b, 11, 16, 35, chunk);
      b = Md5.roundH(b, c, d, a, 14, 23, 36, chunk);
      a = Md5.roundH(a, b, c, d, 1, 4, 37, chunk);
      d = Md5.roundH(d, a, b, c, 4, 11, 38, chunk);
      c = Md5.roundH(c, d, a, b, 7, 16, 39, chunk);
      b = Md5.roundH(b, c, d, a, 10, 23, 40, chunk);
      a = Md5.roundH(a, b, c, d, 13, 4, 41, chunk);
      d = Md5.roundH(d, a, b, c, 0, 11, 42, chunk);
      c = Md5.roundH(c, d, a, b, 3, 16, 43, chunk);
      b = Md5.roundH(b, c, d, a, 6, 23, 44, chunk);
      a = Md5.roundH(a, b, c, d, 9, 4, 45, chunk);
      d = Md5.roundH(d, a, b, c, 12, 11, 46, chunk);
      c = Md5.roundH(c, d, a, b, 15, 16, 47, chunk);
      b = Md5.roundH(b, c, d, a, 2, 23, 48, chunk);

      // The fourth group reads word 7j mod 16, starting 0, 7, 14, 5.
      a = Md5.roundI(a, b, c, d, 0, 6, 49, chunk);
      d = Md5.roundI(d, a, b, c, 7, 10, 50, chunk);
      c = Md5.roundI(c, d, a, b, 14, 15, 51, chunk);
      b = Md5.roundI(b, c, d, a, 5, 21, 52, chunk);
      a = Md5.roundI(a, b, c, d, 12, 6, 53, chunk);
      d = Md5.roundI(d, a, b, c, 3, 10, 54, chunk);
      c = Md5.roundI(c, d, a, b, 10, 15, 55, chunk);
      b = Md5.roundI(b, c, d, a, 1, 21, 56, chunk);
      a = Md5.roundI(a, b, c, d, 8, 6, 57, chunk);
      d = Md5.roundI(d, a, b, c, 15, 10, 58, chunk);
      c = Md5.roundI(c, d, a, b, 6, 15, 59, chunk);
      b = Md5.roundI(b, c, d, a, 13, 21, 60, chunk);
      a = Md5.roundI(a, b, c, d, 4, 6, 61, chunk);
      d = Md5.roundI(d, a, b, c, 11, 10, 62, chunk);
      c = Md5.roundI(c, d, a, b, 2, 15, 63, chunk);
      b = Md5.roundI(b, c, d, a, 9, 21, 64, chunk);

      // Int overflow wraps these sums modulo 2^32, which is the addition MD5 needs.
      state[0] += a;
      state[1] += b;
      state[2] += c;
      state[3] += d;

    }
    final byte[] finalvalue = new byte[16];

    // Each state word is emitted lowest byte first, state[0] through state[3]; the unsigned shift
    // consumes the word as it goes.
    for(int i2 = 0; i2 < 4; i2++) {
      finalvalue[i2] = ((byte)state[0]);
      state[0] >>>= 8;
    }
    for(int i2 = 4; i2 < 8; i2++) {
      finalvalue[i2] = ((byte)state[1]);
      state[1] >>>= 8;
    }
    for(int i2 = 8; i2 < 12; i2++) {
      finalvalue[i2] = ((byte)state[2]);
      state[2] >>>= 8;
    }
    for(int i2 = 12; i2 < 16; i2++) {
      finalvalue[i2] = ((byte)state[3]);
      state[3] >>>= 8;
    }
    return finalvalue;
  }

  /**
   * The unsigned right shift brings the top bits round without sign fill, e.g. 0x80000001 rotated
   * by 1 gives 0x00000003.
   */
  private static final int rotateLeft(final int dWord, final int bit) {
    return (dWord << bit) | (dWord >>> (32 - bit));
  }

  /**
   * F takes each bit from c where b has a 1 and from d where b has a 0; every helper then adds
   * word k and constant i - 1, rotates by s and adds b.
   */
  private static final int roundF(int a, final int b, final int c, final int d, final int k, final int s,
                                  final int i, final int[] chunk) {
    a += (b & c | ~b & d) + chunk[k] + Md5.roundConstants[i - 1];
    a = Md5.rotateLeft(a, s);
    a += b;
    return a;
  }

  /**
   * G takes bits from b where d has a 1 and from c elsewhere.
   */
  private static final int roundG(int a, final int b, final int c, final int d, final int k, final int s,
                                  final int i, final int[] chunk) {
    a += (b & d | c & ~d) + chunk[k] + Md5.roundConstants[i - 1];
    a = Md5.rotateLeft(a, s);
    a += b;
    return a;
  }

  /**
   * H is the bitwise parity of b, c and d.
   */
  private static final int roundH(int a, final int b, final int c, final int d, final int k, final int s,
                                  final int i, final int[] chunk) {
    a += (b ^ c ^ d) + chunk[k] + Md5.roundConstants[i - 1];
    a = Md5.rotateLeft(a, s);
    a += b;
    return a;
  }

  private static final int roundI(int a, final int b, final int c, final int d, final int k, final int s,
                                  final int i, final int[] chunk) {
    a += (c ^ (b | ~d)) + chunk[k] + Md5.roundConstants[i - 1];
    a = Md5.rotateLeft(a, s);
    a += b;
    return a;
  }
}
