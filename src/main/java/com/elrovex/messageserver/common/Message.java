package com.elrovex.messageserver.common;

import java.io.Serializable;

/**
 * A message that crosses the wire: an id, a type and a payload. A reply carries the id of the
 * message it answers.
 */
public class Message implements Serializable {
  private static final long serialVersionUID = 1L;

  private String messageId = null;
  private String messageType = null;
  private Object payload = null;

  public Message(String pMessageId, String pMessageType, Object pPayload) {
    messageId = pMessageId;
    messageType = pMessageType;
    payload = pPayload;
  }

  public String getMessageId() {
    return messageId;
  }

  public String getMessageType() {
    return messageType;
  }

  public Object getPayload() {
    return payload;
  }
}
