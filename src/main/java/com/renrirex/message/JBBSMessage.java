/*
 * Builds and parses a flat binary message in a byte array, with header fields (queue names, IPs,
 * type codes) carried alongside as public fields. Writes append at bufferIndex and grow
 * bufferLength together, storing numbers least significant byte first and strings as zero-padded
 * fixed-width fields; reads consume from bufferIndex and are bounded by bufferLength.
 * createMessage must run before writing, and since writing leaves bufferIndex equal to
 * bufferLength, bufferIndex has to be moved back (for example to 0) before the same bytes can be
 * read. Failures are printed and reported as false, null or zero rather than thrown.
 */
package com.renrirex.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public class JBBSMessage {
  final int BBS_SHORT_NAME_LENGTH = 16;

  /**
   * Count of valid bytes in messageBuffer; every read method checks against it, not against the
   * array size.
   */
  private int bufferLength;
  /**
   * Position of the next read or write; each write moves it in step with bufferLength, each read
   * moves only this.
   */
  private int bufferIndex;
  /**
   * Capacity set by createMessage; most write methods refuse data that would push bufferLength
   * past it.
   */
  private int bufferMaxLength;
  private byte[] messageBuffer;

  public String retQueueName;
  public String destQueueName;
  public int sourceIP;
  public int destIP;
  public int messageType;
  public int messageSubType;
  public int statusCode;
  public int stampID;
  public int udpFlag;
  
  public int getBufferLength() {	  
	  return bufferLength;
  }
  
  public int getBufferIndex() {	  
	  return bufferIndex;
  }  
  
  public int getBufferMaxLength() {	  
	  return bufferMaxLength;
  }

  public void setBufferIndex(int index) {

	  bufferIndex = index;
  }
  
  public void setBufferLength(int length) {

	  bufferLength = length;
  }

  /**
   * Only swaps the array, leaving bufferLength and bufferIndex as they were.
   */
  public void setBuffer(byte [] inputBuffer) {

	  messageBuffer = inputBuffer;
  }

  /**
   * For loading received bytes to read: pass the count of valid bytes as length and the start
   * position, usually 0, as index.
   */
  public void setBuffer(byte [] inputBuffer,int length,int index) {

	  messageBuffer = inputBuffer;
	  bufferLength = length;
	  bufferIndex = index;
	  
  }

  /**
   * Returns a new array holding only the first bufferLength bytes, so unused capacity after them
   * is left out.
   */
  public byte[] getData() {

	byte [] data = new byte[bufferLength];

	System.arraycopy(messageBuffer, 0, data, 0, bufferLength);

	return data;
  }
  /**
   * Clears the header fields and drops the buffer; bufferMaxLength keeps its previous value.
   */
  public void resetMessage() {

	retQueueName = "";
        destQueueName = "";
        sourceIP = 0;
        destIP = 0;	
	messageType = 0;
	messageSubType = 0;
	statusCode = 0;
	stampID = 0;
  	udpFlag = 0;
	
	
	bufferLength = 0;
	bufferIndex = 0;
	messageBuffer = null;

  }

  public void SetSourceInfo(String ret,int srcip) {
  
	// Leading and trailing whitespace is stripped before storing; a null ret throws
	// NullPointerException.
	retQueueName = ret.trim();
	sourceIP = srcip;

  }
	
  public void SetDestInfo(String dest,int destip) {

	destQueueName = dest.trim();
	destIP = destip;

  }
  
  /**
   * Allocates a fresh zero-filled buffer of size bytes and resets length and index to 0; always
   * returns true.
   */
  public boolean createMessage(int size) {

	bufferLength = 0;
	bufferIndex = 0;

	bufferMaxLength = size;
	messageBuffer = new byte[size]; 

	return true;
  }
  public JBBSMessage() {

    resetMessage();
  }

  public int getSize() {

	return bufferLength;
  }

  public boolean writeBytes(byte [] input) {

	boolean result = false;

	try {

	  // The room check comes before the copy, so a refused write changes nothing; a null input
	  // throws here and the catch returns false.
	  if((bufferLength + input.length)>bufferMaxLength) {

		return false;
	  }

	  System.arraycopy(input, 0, messageBuffer, bufferIndex, input.length);

	  bufferLength += input.length;
	  bufferIndex += input.length;
	  result = true;

	}
	catch(Exception e) {
          System.out.println("writeBytes Exception occurred: "+e.toString());
	}

	return result;
  }

  public boolean writeByte(byte input) {

	try {

	  if((bufferLength + 1)>bufferMaxLength) {

		return false;
	  }

	  // On a null buffer this throws, and the catch returns false with length and index unchanged.
	  Array.setByte(messageBuffer, bufferIndex, input);

	  bufferLength ++;
	  bufferIndex ++;

	}
	catch(Exception e) {
          System.out.println("writeByte Exception occurred: "+e.toString());
	  return false;
	}

	return true;
  }

  public boolean writeChar(char input) {

	boolean result = false;

	try {

	  result = writeByte((byte)input);
	}
	catch(Exception e) {
          System.out.println("writeChar Exception occurred: "+e.toString());
	}

	return result;
  }

  public boolean writeShort(short input) {

	try {

	  if((bufferLength + 2)>bufferMaxLength) {

		return false;
	  }

	  // least significant byte first
	  byte [] tmpdata = new byte[2];

	  // Each pass shifts the next byte down and masks it: for 0x1234, ii=0 gives 0x34 and ii=1
	  // gives 0x12, so the buffer receives 34 12.
	  for(int ii = 0; ii < 2;ii ++) {

	    int t1 = input >> ii*8;
	    int t2 = t1 & 0x000000FF;

	    tmpdata[ii] = (byte)(t2);
	  }
	
	  System.arraycopy(tmpdata, 0, messageBuffer, bufferIndex, 2);

	  bufferLength += 2;
	  bufferIndex += 2;
	}
	catch(Exception e) {
          System.out.println("writeShort Exception occurred: "+e.toString());
	  return false;
	}

	return true;
  }

  public boolean writeInt(int input) {

	try {

	  if((bufferLength + 4)>bufferMaxLength) {

		return false;
	  }

	  // least significant byte first
	  byte [] tmpdata = new byte[4];

	  // Same scheme over four bytes: 0x01020304 is stored as 04 03 02 01.
	  for(int ii = 0; ii < 4;ii ++) {

	    int t1 = input >> ii*8;
	    int t2 = t1 & 0x000000FF;

	    tmpdata[ii] = (byte)(t2);
	  }
	
	  System.arraycopy(tmpdata, 0, messageBuffer, bufferIndex, 4);

	  bufferLength += 4;
	  bufferIndex += 4;
	}
	catch(Exception e) {
          System.out.println("writeInt Exception occurred: "+e.toString());
	  return false;
	}

	return true;
  }
  
  public boolean writeFloat(float f) { 
	  
	  try { 	    
		if((bufferLength + 4)>bufferMaxLength) { 	      
			return false;
		} 	    
		
		// DataOutputStream writes the IEEE 754 bits most significant byte first; flipping the four
		// bytes matches the byte order used by writeInt.
		ByteArrayOutputStream out = new ByteArrayOutputStream();   
	    out.reset();   
	    DataOutputStream dout = new DataOutputStream(out);   
	    dout.writeFloat(f);   
	  	dout.flush();   
	  	byte [] data = out.toByteArray();  
	  	
	  	// reverse the big-endian stream bytes
	  	byte [] reversedata = new byte[4];
	  	for(int ii = 0; ii < 4; ii++) {
		  	reversedata[ii] = data[3 - ii];
	  	} 	
	  	System.arraycopy(reversedata, 0, messageBuffer, bufferIndex, 4);   
	  	bufferLength += 4;
	  	bufferIndex += 4; 	
	}catch(Exception e) { 
	  System.out.println("writeFloat Exception occurred: "+e.toString()); 	
	  return false;
	} 	
	return true;  
	}
  
  public boolean writeDouble(double d) {

	  boolean result = false;
	  try { 	    
		if((bufferLength + 8)>bufferMaxLength) {   	    
			return false; 	    
		} 
		// Same as writeFloat with eight bytes: the big-endian IEEE 754 double is reversed so its
		// lowest byte lands first.
		ByteArrayOutputStream out = new ByteArrayOutputStream();  
		out.reset(); 	    
		DataOutputStream dout = new DataOutputStream(out); 	    
		dout.writeDouble(d);   
		dout.flush();  
		byte [] data = out.toByteArray(); 	  
		
		// reverse the big-endian stream bytes
		byte [] reversedata = new byte[8];  
		for(int ii = 0; ii < 8; ii++){
			reversedata[ii] = data[7-ii];
		}	
		System.arraycopy(reversedata, 0, messageBuffer, bufferIndex, 8); 	
		bufferLength += 8; 	 
		bufferIndex += 8; 	
		result = true;
		} 
		catch(Exception e){ 	    
			System.out.println("writeDouble Exception occurred: "+e.toString());   
		}   
		return result;
	  }

  public boolean writeString(String input,int maxlength) {

	boolean result = true;

	try {

	  // getBytes uses the platform default charset, so the byte count, not the character count, is
	  // compared with maxlength.
	  byte [] data = input.trim().getBytes();
          int datalength = data.length;

          if(datalength > maxlength) {

            return false;
          }

	  // The field is always exactly maxlength bytes: "AB" with maxlength 4 writes 'A', 'B', 0, 0,
	  // and an empty string writes four zeros.
	  byte [] wbuf = new byte[maxlength];

	  if(datalength > 0) {

		System.arraycopy(data, 0, wbuf, 0, datalength);
	  }

	  // pad the rest with zeros
	  char ch;
	  ch = (char)0;
	  for(int ii = datalength ; ii < maxlength ;ii++)	{

		Array.setByte(wbuf,ii,(byte)ch);
	  }

	  // Room here is checked only by arraycopy against the array itself; if it throws, the catch
	  // returns false and length and index stay unchanged.
	  System.arraycopy(wbuf, 0, messageBuffer, bufferIndex, maxlength);

	  bufferLength += maxlength;
	  bufferIndex += maxlength;
	}
	catch(Exception e) {

          System.out.println("writeString Exception occurred: "+e.toString());
	  result = false;
	}

	return result;
  }
  
  /**
   * Copies from the caller's input array, not messageBuffer, yet still advances bufferIndex by
   * fetchlen.
   */
  public byte[] readBytes(byte [] input,int start,int fetchlen) {

	byte [] result = null;

        try {

          // This bound uses bufferMaxLength rather than the length of input.
          if((start + fetchlen) > bufferMaxLength) {

            return null;
          }

          result = new byte[fetchlen];

          ByteArrayInputStream byteinstream = new ByteArrayInputStream(input, start, fetchlen);
          DataInputStream datainstream = new DataInputStream(byteinstream);

          datainstream.read(result, 0, fetchlen);
          bufferIndex += fetchlen;

        }
        catch(IOException e) {

          System.out.println("readBytes Exception occurred: "+e.toString());
        }

        return result;
  }

  /**
   * Returns null for fetchlen below 1 or when fewer than fetchlen bytes remain before
   * bufferLength; bufferIndex then stays put.
   */
  public byte [] readBytes(int fetchlen) {

	byte [] result = null;

	if(fetchlen < 1) {

	  return null;
	}

	try {

	  if((bufferIndex + fetchlen) > bufferLength) {

	    // Thrown only to reach the shared catch, which logs it and leaves result null.
	    throw new ArrayIndexOutOfBoundsException();
	  }

	 result = new byte [fetchlen];
	 System.arraycopy(messageBuffer, bufferIndex, result, 0, fetchlen);
	 bufferIndex += fetchlen;

	}
	catch(Exception e) {

          System.out.println("readBytes Exception occurred: "+e.toString());
	}

	return result;
  }

  /**
   * Returns 0 with bufferIndex unchanged when no byte remains, so a stored 0 and a failed read
   * both return 0.
   */
  public byte readByte() {

	byte result = 0;

	try {
	  
          if((bufferIndex + 1) > bufferLength) {

            throw new ArrayIndexOutOfBoundsException();
          }

	  result = Array.getByte(messageBuffer,bufferIndex);
	  bufferIndex ++;
	}
	catch(Exception e) {

          System.out.println("readByte Exception occurred: "+e.toString());
	}

	return result;
  }

  public char readChar() {

	char result = 0;

	try {
	  
	  // Masking with 0xFF maps the signed byte to 0..255, so byte -1 becomes char 255 rather than
	  // a sign-extended value.
	  result = (char)(this.readByte() & 0xFF);
	}
	catch(Exception e) {

          System.out.println("readChar Exception occurred: "+e.toString());
	}

	return result;
  }

  public short readShort() {

	short result = 0;

	try {
	  
          if((bufferIndex + 2) > bufferLength) {

            throw new ArrayIndexOutOfBoundsException();
          }

	  byte [] data = new byte[2];
	  System.arraycopy(messageBuffer, bufferIndex, data, 0, 2);

	  // buffer holds least significant byte first
	  byte [] tmpdata = new byte [2];

	  // Reversing puts the most significant byte first, the order DataInputStream.readShort
	  // expects; stored 34 12 reads as 0x1234.
	  for(int ii = 0; ii < 2; ii++)	  {
	    tmpdata[ii] = data[1-ii];
	  }
	  
	  ByteArrayInputStream byteinstream = new ByteArrayInputStream(tmpdata);
	  DataInputStream datainstream = new DataInputStream(byteinstream);

	  result = datainstream.readShort();

	  bufferIndex += 2;
	  return result;
	}
	catch(Exception e) {

          System.out.println("readShort Exception occurred: "+e.toString());
	}

	return result;
  }

  public int readInt() {

	int result = 0;

	try {
	  
          if((bufferIndex + 4) > bufferLength) {

            throw new ArrayIndexOutOfBoundsException();
          }

	  byte [] data = new byte[4];
	  System.arraycopy(messageBuffer, bufferIndex, data, 0, 4);

	  // buffer holds least significant byte first
	  byte [] tmpdata = new byte [4];

	  // Stored 04 03 02 01 becomes 01 02 03 04 for readInt, giving 0x01020304.
	  for(int ii = 0; ii < 4; ii++)	  {
	    tmpdata[ii] = data[3-ii];
	  }
	  
	  ByteArrayInputStream byteinstream = new ByteArrayInputStream(tmpdata);
	  DataInputStream datainstream = new DataInputStream(byteinstream);

	  result = datainstream.readInt();

	  bufferIndex += 4;
	  return result;
	}
	catch(Exception e) {

          System.out.println("readInt Exception occurred: "+e.toString());
	}

	return result;
}

  public float readFloat() {

	float result = 0;
     
	try {   
	  if((bufferIndex + 4) > bufferLength) { 
		throw new ArrayIndexOutOfBoundsException();      
	  }     
	  
	  byte [] data = new byte[4];     
	  System.arraycopy(messageBuffer, bufferIndex, data, 0, 4);    
	  byte [] tmpdata = new byte [4];     
	  // Undoes writeFloat's reversal before DataInputStream decodes the IEEE 754 bits.
	  for(int ii = 0; ii < 4; ii++)	  { 
		tmpdata[ii] = data[3-ii];     
	  }	        
	  
	  ByteArrayInputStream byteinstream = new ByteArrayInputStream(tmpdata);  
	  DataInputStream datainstream = new DataInputStream(byteinstream); 
	  result = datainstream.readFloat(); 
	  bufferIndex += 4;
	  return result; 
	} 	
	catch(Exception e) {      
		System.out.println("readFloat Exception occurred: "+e.toString());
	} 	
	return result; 
	}

  public double readDouble() {

	double result = 0;
     
    try {   
      if((bufferIndex + 8) > bufferLength) { 
    	  throw new ArrayIndexOutOfBoundsException();     
      }    
      
      byte [] data = new byte[8];     
      System.arraycopy(messageBuffer, bufferIndex, data, 0, 8);    
      byte [] tmpdata = new byte [8];     
      // Undoes writeDouble's eight-byte reversal before decoding.
      for(int ii = 0; ii < 8; ii++)	  {
    	  tmpdata[ii] = data[7-ii];     
      }

      ByteArrayInputStream byteinstream = new ByteArrayInputStream(tmpdata); 
      DataInputStream datainstream = new DataInputStream(byteinstream);  
      result = datainstream.readDouble(); 
      bufferIndex += 8;
      return result; 
    } 	
    catch(Exception e) {      
    	System.out.println("readDouble Exception occurred: "+e.toString()); 
    } 	
    return result;
  }

  /**
   * Reads a fixed-width field of fetchlen bytes; on success bufferIndex always advances by the
   * full fetchlen, so padding after the text is skipped.
   */
  public String readString(int fetchlen) {

	String result = "";
        int bytelen = 0;
        
	try {
	  
          if((bufferIndex + fetchlen) > bufferLength) {

            throw new ArrayIndexOutOfBoundsException();
          }

	  bytelen = fetchlen;

	  // stop at the first null terminator
	  for(int ii = 0;ii < fetchlen;ii ++) {

	    // For a 16-byte field holding "ABC" then zeros, bytelen becomes 3.
	    if(messageBuffer[bufferIndex+ii] == 0) {

		bytelen = ii;
		break;
	    }

	  }

	  // A field whose first byte is zero gives "" without building a String.
	  if(bytelen == 0) {

		bufferIndex += fetchlen;
		return "";
	  }

	  byte [] data = new byte [bytelen+1];

	  System.arraycopy(messageBuffer, bufferIndex, data, 0, bytelen);

	  data[bytelen] = 0;

	  // Decodes with the platform default charset, the same one writeString's getBytes uses.
	  result = new String(data); 

	  bufferIndex += fetchlen;
	}
	catch(Exception e) {

          System.out.println("Read string "+" exception occurred: "+e.toString());
	}

	return result.trim();

  }
}
