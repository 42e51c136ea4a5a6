package com.elrovex.messageserver.common;

import java.io.IOException;

/**
 * Turns a message into bytes and back.
 */
public interface IMessageSerializer {
  public byte[] serialize(Message message) throws IOException;

  public Message deserialize(byte[] data) throws IOException;
}
