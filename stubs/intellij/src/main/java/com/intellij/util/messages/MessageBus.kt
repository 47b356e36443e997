// Stand-in for the IntelliJ Platform: a synchronous message bus; an application bus also delivers to open projects' buses.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginRegistry
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.cancellation.CancellationException

class MessageBus internal constructor(
    private val project: Project?,
    private val declaredListeners: () -> List<PluginRegistry.Listener>,
    private val childBuses: () -> List<MessageBus> = { emptyList() },
) {
    private val subscribers = ConcurrentHashMap<Class<*>, CopyOnWriteArrayList<Any>>()
    private val declared = HashMap<Class<*>, List<Any>>()
    @Volatile private var disposed = false

    /** A publisher calling every subscriber of the topic's listener class in order. */
    @Suppress("UNCHECKED_CAST")
    fun <L> syncPublisher(topic: Topic<L>): L {
        val listenerClass = topic.listenerClass
        return Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> "Publisher(${topic.displayName})"
            } else {
                for (handler in handlers(listenerClass)) deliver(handler, method, args)
                defaultValue(method.returnType)
            }
        } as L
    }

    fun connect(): MessageBusConnection = MessageBusConnection(this)

    fun connect(parentDisposable: Disposable): MessageBusConnection =
        connect().also { Disposer.register(parentDisposable, it) }

    internal fun add(listenerClass: Class<*>, handler: Any) {
        if (!disposed) subscribers.getOrPut(listenerClass) { CopyOnWriteArrayList() }.add(handler)
    }

    internal fun remove(listenerClass: Class<*>, handler: Any) {
        subscribers[listenerClass]?.let { list -> list.indexOfFirst { it === handler }.takeIf { it >= 0 }?.let(list::removeAt) }
    }

    internal fun dispose() {
        disposed = true
        subscribers.clear()
        synchronized(declared) { declared.clear() }
    }

    private fun handlers(listenerClass: Class<*>): List<Any> {
        if (disposed) return emptyList()
        val fromPluginXml = synchronized(declared) {
            declared.getOrPut(listenerClass) {
                declaredListeners().filter { it.topic == listenerClass.name }.mapNotNull { listener ->
                    try {
                        PluginRegistry.instantiate(listener.className, *listOfNotNull(project).toTypedArray())
                    } catch (e: Exception) {
                        LOG.error("Cannot create listener ${listener.className}", e)
                        null
                    }
                }
            }
        }
        return fromPluginXml + subscribers[listenerClass].orEmpty() + childBuses().flatMap { it.handlers(listenerClass) }
    }

    private fun deliver(handler: Any, method: Method, args: Array<out Any?>?) {
        try {
            method.invoke(handler, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            val cause = e.targetException
            if (cause is CancellationException || cause is ProcessCanceledException) throw cause
            LOG.error("Listener $handler failed on ${method.name}", cause)
        }
    }

    private fun defaultValue(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        else -> null
    }

    private companion object {
        val LOG = Logger.getInstance(MessageBus::class.java)
    }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    private val subscriptions = CopyOnWriteArrayList<Pair<Class<*>, Any>>()

    fun <L> subscribe(topic: Topic<L>, handler: L) {
        val subscription = topic.listenerClass to (handler as Any)
        subscriptions += subscription
        bus.add(subscription.first, subscription.second)
    }

    fun disconnect() = Disposer.dispose(this)

    override fun dispose() {
        subscriptions.forEach { (listenerClass, handler) -> bus.remove(listenerClass, handler) }
        subscriptions.clear()
    }
}
