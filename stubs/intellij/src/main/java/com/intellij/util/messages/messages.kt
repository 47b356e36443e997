// Stand-in for the IntelliJ Platform: synchronous message buses.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginRegistry
import com.intellij.openapi.project.*
import com.intellij.openapi.util.Disposer
import java.lang.reflect.*
import java.util.concurrent.*

class Topic<L>(val displayName: String, val listenerClass: Class<L>) {
  companion object {
    fun <L> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
  }
}

/** The application's delivers to the open projects' too. */
class MessageBus internal constructor(private val project: Project?) {
  internal val connections = CopyOnWriteArrayList<MessageBusConnection>()
  private val declared by lazy { PluginRegistry.create(if (project == null) "applicationListeners" else "projectListeners", *listOfNotNull(project).toTypedArray()) }

  @Suppress("UNCHECKED_CAST")
  fun <L> syncPublisher(topic: Topic<L>) = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
    if (method.declaringClass == Any::class.java) method.invoke(topic, *args.orEmpty())
    else handlers(topic.listenerClass.name).forEach {
      try {
        method.invoke(it, *args.orEmpty())
      } catch (e: InvocationTargetException) {
        if (e.targetException is CancellationException) throw e.targetException
        LOG.error("Listener $it failed", e.targetException)
      }
    }
  } as L

  fun connect(parentDisposable: Disposable? = null) = MessageBusConnection(this).also {
    connections += it
    parentDisposable?.let { parent -> Disposer.register(parent, it) }
  }

  /**
   * Every application message also reaches every open project's bus, whatever the topic, while
   * IntelliJ topics carry a broadcast direction that can limit this.
   */
  private fun handlers(topic: String): List<Any> = (declared + connections.flatMap { it.subscriptions }).filter { it.first == topic }.map { it.second } +
    if (project == null) ProjectManager.openProjects.flatMap { it.messageBus.handlers(topic) } else emptyList()

  private companion object {
    val LOG = Logger.getInstance(MessageBus::class.java)
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  internal val subscriptions = CopyOnWriteArrayList<Pair<String, Any>>()
  fun <L> subscribe(topic: Topic<L>, handler: L & Any) { subscriptions += topic.listenerClass.name to handler }
  override fun dispose() { bus.connections -= this }
}
