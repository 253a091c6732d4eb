/*
 * Checks the message buffer's typed writers and readers: values are packed little-endian at a
 * moving index up to the capacity given to createMessage, and read back from the index set by
 * setBufferIndex or setBuffer. A write that does not fit is refused as a whole. The filled helper
 * writes one value of each type, giving the layout and read tests a shared 28-byte message.
 */
package com.renrirex.message;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class JBBSMessageTest {

  private static JBBSMessage filled() {
    JBBSMessage m = new JBBSMessage();
    m.createMessage(64);
    assertTrue(m.writeByte((byte) -7));
    // writeChar stores a single byte, so 0xE9 takes one slot.
    assertTrue(m.writeChar((char) 0xE9));
    assertTrue(m.writeShort((short) 0x1234));
    assertTrue(m.writeInt(0x01020304));
    assertTrue(m.writeFloat(1.5f));
    assertTrue(m.writeDouble(-2.25));
    assertTrue(m.writeString(" ab ", 6));
    assertTrue(m.writeBytes(new byte[] {9, 8}));
    return m;
  }

  @Test
  public void buildsLittleEndianMessage() {
    JBBSMessage m = filled();
    // Offsets: byte 0, char 1, short 2-3, int 4-7, float 8-11, double 12-19, string field 20-25,
    // raw bytes 26-27; getData holds only these 28 used bytes, not all 64 of capacity.
    assertEquals(1 + 1 + 2 + 4 + 4 + 8 + 6 + 2, m.getSize());
    byte[] d = m.getData();
    assertEquals(28, d.length);
    assertArrayEquals(new byte[] {-7, (byte) 0xE9, 0x34, 0x12, 4, 3, 2, 1}, java.util.Arrays.copyOf(d, 8));
    // 1.5f is 0x3FC00000, stored low byte first.
    assertArrayEquals(new byte[] {0, 0, (byte) 0xC0, 0x3F}, java.util.Arrays.copyOfRange(d, 8, 12));
    // The string is trimmed to "ab" and the rest of its 6-byte field is zero-filled.
    assertArrayEquals(new byte[] {'a', 'b', 0, 0, 0, 0, 9, 8}, java.util.Arrays.copyOfRange(d, 20, 28));
  }

  @Test
  public void readsBackWrittenValues() {
    JBBSMessage m = filled();
    m.setBufferIndex(0);
    assertEquals(-7, m.readByte());
    assertEquals((char) 0xE9, m.readChar());
    assertEquals(0x1234, m.readShort());
    assertEquals(0x01020304, m.readInt());
    assertEquals(1.5f, m.readFloat(), 0f);
    assertEquals(-2.25, m.readDouble(), 0);
    // readString consumes the whole field width even though the text ends early, so the index
    // lands at 20 + 6 = 26.
    assertEquals("ab", m.readString(6));
    assertEquals(26, m.getBufferIndex());
    assertArrayEquals(new byte[] {9, 8}, m.readBytes(2));

    JBBSMessage r = new JBBSMessage();
    // setBuffer wraps an existing array with a used length of 7 and read index 0; readString(3)
    // stops at the first zero byte.
    r.setBuffer(new byte[] {4, 3, 2, 1, 'x', 0, 0}, 7, 0);
    assertEquals(0x01020304, r.readInt());
    assertEquals("x", r.readString(3));
  }

  @Test
  public void readPastEndReturnsZeroAndKeepsIndex() {
    JBBSMessage m = new JBBSMessage();
    m.setBuffer(new byte[] {1}, 1, 0);
    // With one byte available, each multi-byte read returns zero, or null for readBytes, and
    // leaves the index where it was.
    assertEquals(0, m.readInt());
    assertEquals(0, m.readShort());
    assertEquals(0.0, m.readDouble(), 0);
    assertEquals(0f, m.readFloat(), 0f);
    assertNull(m.readBytes(2));
    assertEquals(0, m.getBufferIndex());
    assertEquals(1, m.readByte());
    // Past the end readByte also returns 0, so a zero result alone does not tell end of data from
    // a stored zero.
    assertEquals(0, m.readByte());
    assertEquals(1, m.getBufferIndex());
  }

  @Test
  public void readBytesOfInputFromStart() {
    JBBSMessage m = new JBBSMessage();
    m.createMessage(8);
    m.writeBytes(new byte[] {10, 11, 12, 13, 14});
    m.setBufferIndex(2);
    // Reads len bytes from the given array starting at the given offset; offset 2 gives {12, 13}
    // and the index ends at 4.
    assertArrayEquals(new byte[] {12, 13}, m.readBytes(m.getData(), 2, 2));
    assertEquals(4, m.getBufferIndex());
    // Offset 7 plus 2 runs past the 5 bytes in the array, so null is returned.
    assertNull(m.readBytes(m.getData(), 7, 2));
  }

  @Test
  public void addressesAndResetsMessage() {
    JBBSMessage m = filled();
    // Both setters trim the queue name they are given.
    m.SetSourceInfo("  SRC ", 0x0A000001);
    m.SetDestInfo(" DST", 7);
    m.messageType = 3;
    assertEquals("SRC", m.retQueueName);
    assertEquals(0x0A000001, m.sourceIP);
    assertEquals("DST", m.destQueueName);
    assertEquals(7, m.destIP);
    // Reset clears both names to empty strings and zeroes the addresses, type, size and index.
    m.resetMessage();
    assertEquals("", m.retQueueName);
    assertEquals("", m.destQueueName);
    assertEquals(0, m.sourceIP + m.destIP + m.messageType);
    assertEquals(0, m.getSize());
    assertEquals(0, m.getBufferIndex());
  }

  @Test
  public void capacityRefusesWholeWrite() {
    JBBSMessage m = new JBBSMessage();
    m.createMessage(7);
    assertTrue(m.writeShort((short) 1));
    // 2 + 8 exceeds capacity 7, so the double is refused and no part of it is written.
    assertFalse(m.writeDouble(1));
    // The int and the first byte fill the message to exactly 7; the second byte is the one
    // refused.
    assertFalse(m.writeInt(1) && m.writeByte((byte) 1) && m.writeByte((byte) 1));
    assertEquals(7, m.getSize());
    assertFalse(m.writeBytes(new byte[1]));
    assertFalse(m.writeFloat(1));
    assertFalse(m.writeChar('a'));
    assertEquals(7, m.getSize());
  }

  @Test
  public void stringFieldTooLongOrNotFittingIsRefused() {
    JBBSMessage m = new JBBSMessage();
    m.createMessage(4);
    // A string longer than its field is refused, and so is a field wider than the remaining
    // capacity.
    assertFalse(m.writeString("abcde", 4));
    assertFalse(m.writeString("ab", 8));
    assertEquals(0, m.getSize());
    // Text that fills its field exactly is stored with no terminating zero and still reads back
    // whole.
    assertTrue(m.writeString("abcd", 4));
    m.setBufferIndex(0);
    assertEquals("abcd", m.readString(4));
  }

  @Test
  public void writesThatThrowReturnFalse() {
    PrintStream out = System.out;
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    JBBSMessage m = new JBBSMessage();
    m.createMessage(8);
    m.resetMessage();
    // After resetMessage these writes fail and return false; the failure note printed to standard
    // output is captured here, and the stream is restored in the finally block.
    System.setOut(new PrintStream(seen));
    try {
      assertFalse(m.writeByte((byte) 1));
      assertFalse(m.writeShort((short) 1));
      assertFalse(m.writeInt(1));
      assertFalse(m.writeFloat(1));
      assertFalse(m.writeDouble(1));
      assertFalse(m.writeString("a", 2));
    } finally {
      System.setOut(out);
    }
    assertTrue(seen.toString().contains("writeShort Exception occurred"));
    assertEquals(0, m.getSize());
  }
}
