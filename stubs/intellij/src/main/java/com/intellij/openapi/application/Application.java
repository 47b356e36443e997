// Stand-in for the IntelliJ Platform: the IDE.
package com.intellij.openapi.application;

public interface Application {
  boolean isUnitTestMode();

  /** Stand-in only. */
  void setUnitTestMode(boolean unitTestMode);

  com.intellij.util.messages.MessageBus getMessageBus();

  <T> T getService(Class<T> serviceClass);
}
