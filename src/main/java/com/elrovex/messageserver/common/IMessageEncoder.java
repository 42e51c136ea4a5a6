package com.elrovex.messageserver.common;

/**
 * Turns a serialized message into one line of text and back. The text must hold no line break.
 */
public interface IMessageEncoder {
  public String encode(byte[] data);

  public byte[] decode(String text);
}
