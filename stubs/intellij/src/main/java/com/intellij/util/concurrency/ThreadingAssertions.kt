// Stand-in for the IntelliJ Platform: thread checks.
package com.intellij.util.concurrency

object ThreadingAssertions {
  fun assertEventDispatchThread() = check(java.awt.EventQueue.isDispatchThread()) { "EDT only" }
}
