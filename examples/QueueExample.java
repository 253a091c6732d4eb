import com.renrirex.message.JBBSMessage;
import com.renrirex.message.JBBSMessageQueue;

/**
 * Sends TEXT through queue NAME and reads it back. After `mvn -B compile` (or `mvn -B test`):
 * java -Djava.library.path=target/native -cp target/classes examples/QueueExample.java NAME TEXT
 */
public class QueueExample {

  /**
   * Run after the native library is built; the first argument names the queue and the second is
   * the text to send.
   */
  public static void main(String[] args) {
    JBBSMessageQueue queue = new JBBSMessageQueue();
    if (queue.createQueue(args[0], true) < 0) {
      System.out.println("createQueue failed for " + args[0]);
      return;
    }

    JBBSMessage message = new JBBSMessage();
    message.createMessage(256);
    // writeMessage refuses type 0, so any non-zero type is needed.
    message.messageType = 1;
    message.SetSourceInfo(queue.queueName, queue.getLocalIp());
    message.writeString(args[1], 200);
    System.out.println("sent " + queue.writeMessage(message) + " bytes");

    JBBSMessage received = new JBBSMessage();
    // The timeout is in milliseconds; a negative result means nothing arrived in time.
    if (queue.readMessageInTime(received, 1000) < 0) {
      System.out.println("nothing came back");
      return;
    }
    // sourceIP holds the first octet in its top byte; >>> keeps that octet from printing as
    // negative.
    int ip = received.sourceIP;
    System.out.println("from " + received.retQueueName + " at " + (ip >>> 24) + "." + (ip >> 16 & 255)
        + "." + (ip >> 8 & 255) + "." + (ip & 255) + ", type " + received.messageType
        + ", " + received.getSize() + " bytes: " + received.readString(200));
  }
}
