package com.elrovex.messageserver.server;

import com.elrovex.messageserver.common.ApplicationFactoryException;
import com.elrovex.messageserver.common.Session;

public abstract class AbstractServerApplicationFactory {
  /** MessageServer object that uses this abstract factory */
  private MessageServer messageServer = null;

  private Object configurationObject = null;

  public AbstractServerApplicationFactory(Object pConfigurationObject) {
    setConfigurationObject(pConfigurationObject);
  }

  //---------------------------------------------------------------------------
  // abstract getApplication method which generates concrete application
  // objects
  //---------------------------------------------------------------------------
  public abstract AbstractServerApplication getApplication(Session inbound)
      throws ApplicationFactoryException;

  //---------------------------------------------------------------------
  // allow setting of (application-level) configuration objects. this is
  // intended as a mechanism (hook) for allowing setting of instance-
  // specific data (as distinct from information which is globally available
  // _to_ all application factory instances, e.g. via a database lookup
  // table which maps instances to this data)
  //---------------------------------------------------------------------
  private void setConfigurationObject(Object pConfigurationObject) {
    this.configurationObject = pConfigurationObject;
  }

  //---------------------------------------------------------------------
  // protected method that allows subclasses to return a custom object
  // set via the setConfigurationObject method. a subclass needs to know
  // the exact type of this configuration object in order to use it, or
  // an external (global) object to map this configuration object to
  // some additional type-specific information
  //---------------------------------------------------------------------
  protected Object getConfigurationObject() {
    return (this.configurationObject);
  }

  public MessageServer getMessageServer() {
    return messageServer;
  }

  public void setMessageServer(MessageServer messageServer) {
    this.messageServer = messageServer;
  }
}
