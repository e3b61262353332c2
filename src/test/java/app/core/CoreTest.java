/*
 * Checks the app.core pieces against fixed data. DnsMessage's query encoding and answer parsing
 * are tested on a hand-built reply, Md5 is compared with the JDK's MessageDigest for every length
 * up to 129 bytes, and the slideshow's timer-driven index is watched as it advances. The DNS
 * refusal tests change single header bytes or cut the reply short to reach each refusal.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Test;

public class CoreTest {
  /**
   * Each int is narrowed to a byte, so 0x81 and 0xC0 fit as their low eight bits.
   */
  private static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < values.length; i++)
      b[i] = (byte) values[i];
    return b;
  }

  /** A reply to www.a with a CNAME answer, then an A answer for 10.0.0.1. */
  private static final byte[] REPLY = bytes(0, 0, 0x81, 0x80, 0, 1, 0, 2, 0, 0, 0, 0,
      3, 'w', 'w', 'w', 1, 'a', 0, 0, 1, 0, 1,
      0xC0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 2, 0xC0, 16,
      0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 0, 0, 1);

  @Test
  public void encodeNameBuildsAQueryForTheName() {
    assertArrayEquals(bytes(0, -96, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a', 2, 'b', 'c', 0, 0, 1, 0, 1),
        DnsMessage.encodeName("a.bc"));
  }

  @Test
  public void parseAnswersGivesAddressesWithANullSlotForACname() {
    byte[][] answers = DnsMessage.parseAnswers(REPLY);
    assertEquals(2, answers.length);
    assertNull(answers[0]);
    assertArrayEquals(bytes(10, 0, 0, 1), answers[1]);

    // A TXT record between them is skipped and takes no slot.
    byte[] txt = bytes(0xC0, 12, 0, 16, 0, 1, 0, 0, 0, 60, 0, 3, 2, 'h', 'i');
    // Offset 37 is the end of the CNAME answer: 12 header bytes, 11 bytes of question and 14 of
    // answer.
    byte[] withTxt = Arrays.copyOf(REPLY, REPLY.length + txt.length);
    System.arraycopy(txt, 0, withTxt, 37, txt.length);
    System.arraycopy(REPLY, 37, withTxt, 37 + txt.length, REPLY.length - 37);
    // Byte 7 is the low byte of the answer count, raised from 2 to 3.
    withTxt[7] = 3;
    answers = DnsMessage.parseAnswers(withTxt);
    assertArrayEquals(bytes(10, 0, 0, 1), answers[1]);
    assertNull(answers[2]);
  }

  @Test
  public void parseAnswersRefusesAQueryAnErrorAndACutOffReply() {
    byte[] query = REPLY.clone();
    // Setting byte 2 to 1 clears the response bit, and 0x83 in byte 3 sets response code 3.
    query[2] = 1;
    byte[] error = REPLY.clone();
    error[3] = (byte) 0x83;
    assertEquals(0, DnsMessage.parseAnswers(query).length);
    assertEquals(0, DnsMessage.parseAnswers(error).length);
    // Cutting 2 bytes breaks the A record's address, and cutting 8 breaks its length field.
    assertEquals(0, DnsMessage.parseAnswers(Arrays.copyOf(REPLY, REPLY.length - 2)).length);
    assertEquals(0, DnsMessage.parseAnswers(Arrays.copyOf(REPLY, REPLY.length - 8)).length);
  }

  @Test
  public void md5DigestMatchesTheJdkAcrossPaddingBoundaries() throws Exception {
    byte[] message = new byte[130];
    for (int n = 0; n < message.length; n++) {
      // message[n] is set before the copy of n bytes, so each prefix is filled. Lengths 0 to 129
      // cross the 56 and 64 byte padding boundaries twice.
      message[n] = (byte) (n * 31);
      byte[] part = Arrays.copyOf(message, n);
      assertArrayEquals("length " + n, MessageDigest.getInstance("MD5").digest(part), Md5.digest(part));
    }
  }

  @Test
  public void slideshowMovesOnEveryPeriodAndWrapsAfterTheLast() throws Exception {
    Image slide = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
    Slideshow show = new Slideshow(new Image[] { slide, slide, slide }, 10);
    boolean sawLast = false, wrapped = false;
    // Polls every millisecond for up to 5 s; wrapping counts only when index 0 appears after index
    // 2 was seen.
    for (long end = System.currentTimeMillis() + 5000; !wrapped && System.currentTimeMillis() < end; Thread.sleep(1)) {
      int index = Slideshow.getIndex(show);
      assertTrue(index < 3);
      wrapped = sawLast && index == 0;
      sawLast |= index == 2;
    }
    assertTrue(wrapped);
  }
}
