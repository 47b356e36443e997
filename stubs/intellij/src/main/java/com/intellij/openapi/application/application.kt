// Stand-in for the IntelliJ Platform: the application; the EDT is AWT's.
package com.intellij.openapi.application

import com.intellij.openapi.extensions.Services
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.*
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext

object ApplicationManager {
  private val application = object : Application {
    @Volatile private var unitTestMode = false
    private val bus = MessageBus(null)
    private val services = Services(null)
    override fun isUnitTestMode() = unitTestMode
    override fun setUnitTestMode(unitTestMode: Boolean) { this.unitTestMode = unitTestMode }
    override fun getMessageBus() = bus
    override fun <T> getService(serviceClass: Class<T>) = services.get(serviceClass)
  }

  fun getApplication(): Application = application
}

val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext) = !EventQueue.isDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

/** No locks here. */
suspend fun <T> readAction(block: () -> T) = block()
