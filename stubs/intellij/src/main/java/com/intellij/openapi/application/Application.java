// Stand-in for the IntelliJ Platform: the running IDE (Java, so Kotlin may call both isUnitTestMode() and isUnitTestMode).
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;

public interface Application {
    boolean isUnitTestMode();

    /** Stand-in only: tests switch unit-test mode on and off. */
    void setUnitTestMode(boolean unitTestMode);

    boolean isDispatchThread();

    void invokeLater(Runnable runnable);

    void invokeAndWait(Runnable runnable);

    void runReadAction(Runnable action);

    <T> T runReadAction(Computable<T> computation);

    void runWriteAction(Runnable action);

    <T> T runWriteAction(Computable<T> computation);

    MessageBus getMessageBus();

    <T> T getService(Class<T> serviceClass);
}
