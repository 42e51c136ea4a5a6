/*
 * Turns a Message into the bytes of one Java object stream and back. A class that is missing on
 * the reading side surfaces as an IOException.
 */
package com.elrovex.messageserver.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Default serializer: Java object serialization, so the payloads must be Serializable.
 */
public class JavaSerializer implements IMessageSerializer {
  public byte[] serialize(Message message) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(message);
    // Closing flushes the object stream's buffered data into the byte array before the array is
    // read.
    out.close();
    return bytes.toByteArray();
  }

  public Message deserialize(byte[] data) throws IOException {
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
    try {
      return (Message) in.readObject();
    }
    catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }
}
