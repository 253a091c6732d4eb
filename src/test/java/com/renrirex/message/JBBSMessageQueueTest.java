/*
 * Exercises the message queue end to end: each test creates or names its own queue, builds small
 * messages with the two helpers, and checks the return codes of write, read, timed read and
 * per-type emptying. Write and read return the payload byte count, and -1 marks a refused message,
 * a timed-out read or a queue that was never created.
 */
package com.renrirex.message;

import static org.junit.Assert.*;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Collections;
import org.junit.Test;

public class JBBSMessageQueueTest {

  private static JBBSMessageQueue created(String name) {
    JBBSMessageQueue q = new JBBSMessageQueue();
    // A negative return from createQueue means the queue was not made, so the test stops here.
    assertTrue(q.createQueue(name, true) >= 0);
    return q;
  }

  private static JBBSMessage message(int type, int value) {
    JBBSMessage m = new JBBSMessage();
    // Capacity 32 with one int written gives a payload size of 4, which the count assertions below
    // rely on.
    m.createMessage(32);
    m.messageType = type;
    m.writeInt(value);
    return m;
  }

  @Test
  public void sendsAndReadsBackWholeMessage() {
    // The padded name is accepted here; the trimmed name checked later comes from SetSourceInfo,
    // not from this call.
    JBBSMessageQueue q = created(" JBBSTEST-SEND ");
    JBBSMessage m = message(4, 0x01020304);
    m.writeString("hello", 10);
    m.SetSourceInfo("JBBSTEST-SEND", q.getLocalIp());
    m.SetDestInfo("PEER", 5);
    m.messageSubType = 2;
    m.statusCode = -3;
    m.stampID = 77;
    m.udpFlag = 1;
    // 14 is the payload only: 4 bytes of int plus the 10-byte string field, with no header fields
    // counted.
    assertEquals(14, q.writeMessage(m));

    JBBSMessage r = new JBBSMessage();
    assertEquals(14, q.readMessage(r));
    assertEquals("JBBSTEST-SEND", r.retQueueName);
    assertEquals("PEER", r.destQueueName);
    assertArrayEquals(new int[] {q.getLocalIp(), 5, 4, 2, -3, 77, 1},
        new int[] {r.sourceIP, r.destIP, r.messageType, r.messageSubType, r.statusCode, r.stampID, r.udpFlag});
    assertEquals(0x01020304, r.readInt());
    assertEquals("hello", r.readString(10));
  }

  @Test
  public void readInTimeOnEmptyQueueWaitsThenFails() {
    JBBSMessageQueue q = created("JBBSTEST-EMPTY");
    JBBSMessage m = message(9, 1);
    long start = System.nanoTime();
    // The timed read waits the full 200 ms before returning -1 and leaves the passed message as it
    // was.
    assertEquals(-1, q.readMessageInTime(m, 200));
    assertTrue(System.nanoTime() - start >= 200_000_000L);
    assertEquals(9, m.messageType);
    assertEquals(4, m.getSize());
  }

  @Test
  public void emptyOneQueueDropsOnlyThatType() {
    JBBSMessageQueue q = created("JBBSTEST-DROP");
    assertEquals(4, q.writeMessage(message(1, 10)));
    assertEquals(4, q.writeMessage(message(2, 20)));
    assertEquals(4, q.writeMessage(message(1, 30)));
    // Returns 2, the number of type-1 messages dropped; the type-2 message stays queued and a zero
    // timeout still reads it.
    assertEquals(2, q.emptyOneQueue(1));
    JBBSMessage r = new JBBSMessage();
    assertEquals(4, q.readMessageInTime(r, 0));
    assertEquals(2, r.messageType);
    assertEquals(20, r.readInt());
    assertEquals(0, q.emptyOneQueue(0));
  }

  @Test
  public void createQueueFillsLocalIp() throws Exception {
    JBBSMessageQueue q = new JBBSMessageQueue();
    q.createQueue("JBBSTEST-IP", true);
    assertEquals(q.getLocalIp(), q.getServerIp());
    boolean found = false;
    for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress a : Collections.list(n.getInetAddresses())) {
        found |= a instanceof Inet4Address && ByteBuffer.wrap(a.getAddress()).getInt() == q.getLocalIp();
      }
    }
    assertTrue(found);
  }

  @Test
  public void missingQueueAndTypeZeroAreRefused() {
    // Naming a queue without calling createQueue makes each of the calls below return -1.
    JBBSMessageQueue none = new JBBSMessageQueue("JBBSTEST-NEVER-CREATED");
    assertEquals(-1, none.writeMessage(message(1, 1)));
    assertEquals(-1, none.readMessageInTime(new JBBSMessage(), 0));
    assertEquals(-1, none.emptyOneQueue(0));
    JBBSMessageQueue q = created("JBBSTEST-TYPE0");
    // Type 0 is refused by writeMessage, so the queue stays empty and emptyOneQueue(0) finds
    // nothing.
    assertEquals(-1, q.writeMessage(message(0, 1)));
    assertEquals(0, q.emptyOneQueue(0));
  }
}
