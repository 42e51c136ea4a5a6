package com.elrovex.messageserver.common;

/**
 * What a Session asks of its owner: whether messages flow, and how a message becomes a line.
 */
public interface ISessionControl {
  /** While false, a session drops what arrives and sends nothing. */
  public boolean isSendAndReceiveMessages();

  public IMessageSerializer getMessageSerializer();

  public IMessageEncoder getMessageEncoder();
}
