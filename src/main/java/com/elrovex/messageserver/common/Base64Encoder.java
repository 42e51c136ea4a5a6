package com.elrovex.messageserver.common;

import java.util.Base64;

/**
 * Default encoder: standard Base64, which never holds a line break.
 */
public class Base64Encoder implements IMessageEncoder {
  public String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  public byte[] decode(String text) {
    return Base64.getDecoder().decode(text);
  }
}
