/*
 * Wraps a native message-queue library that is loaded once, when the class initializes. Each
 * public method forwards the stored queueName and its arguments to a native call and returns that
 * call's int result unchanged. queueName must be set, through the string constructor or
 * createQueue, before writing, reading or emptying.
 */
package com.renrirex.message;

public class JBBSMessageQueue {

  public String queueName;
  private int   serverIpAddress;
  private int   localIpAddress;


  static {
    System.loadLibrary("jbbsmessage");
  }

  private native int createCQ(String strQName, boolean oneindex);
  private native int writeMsg(String queueName, JBBSMessage message);
  private native int readMsg(String queueName, JBBSMessage message, int delay);
  private native int emptyCQ(String queueName, int QNum);

  public JBBSMessageQueue() {

  }

  public JBBSMessageQueue(String inputString) {

	queueName = inputString.trim();
  }

  public int createQueue(String inputString, boolean oneindex) {

    queueName = inputString.trim();
	
    return  createCQ(queueName, oneindex);
  }

  public int writeMessage(JBBSMessage message) {

    return writeMsg(queueName, message);
  }

  public int readMessage(JBBSMessage message) {

    // Passes -1 as the delay, where readMessageInTime passes the caller's value.
    return readMsg(queueName, message,-1);
  }

  public int readMessageInTime(JBBSMessage message,int delay) {

    return readMsg(queueName, message,delay);
  }

  public int emptyOneQueue(int queuenum) {

    return emptyCQ(queueName, queuenum);
  }

  /**
   * createQueue fills these fields with this host's IPv4 address; they stay 0 before it.
   */
  public int getServerIp() {

	return serverIpAddress;
  }

  public int getLocalIp() {

	return localIpAddress;
  }
}
