// Stand-in for the IntelliJ Platform: access to the one application; the EDT is the AWT event dispatch thread.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.extensions.PluginRegistry
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.awt.EventQueue
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.locks.ReentrantReadWriteLock

object ApplicationManager {
    private val application by lazy { ApplicationImpl() }

    @JvmStatic
    fun getApplication(): Application = application
}

/** Reads run under a read lock off the EDT; writes under the write lock. Disposed (services, scope) when the JVM exits. */
internal class ApplicationImpl : Application, Disposable {
    @Volatile private var unitTestMode = false
    private val lock = ReentrantReadWriteLock()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("Application"))
    private val bus = MessageBus(null, { PluginRegistry.appListeners }) { ProjectManager.getInstance().openProjects.map { it.messageBus } }
    private val services = ServiceContainer(this, null, scope) { PluginRegistry.appServices }

    init {
        Runtime.getRuntime().addShutdownHook(Thread {
            val disposing = Thread({ Disposer.dispose(this) }, "Application disposal").apply { isDaemon = true }
            disposing.start()
            disposing.join(3000)
        })
    }

    override fun isUnitTestMode() = unitTestMode
    override fun setUnitTestMode(unitTestMode: Boolean) {
        this.unitTestMode = unitTestMode
    }

    override fun isDispatchThread() = EventQueue.isDispatchThread()
    override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
    override fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread()) return runnable.run()
        try {
            EventQueue.invokeAndWait(runnable)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    override fun runReadAction(action: Runnable) = runReadAction(Computable { action.run() })
    override fun <T> runReadAction(computation: Computable<T>): T {
        if (isDispatchThread()) return computation.compute()
        lock.readLock().lock()
        try {
            return computation.compute()
        } finally {
            lock.readLock().unlock()
        }
    }

    override fun runWriteAction(action: Runnable) = runWriteAction(Computable { action.run() })
    override fun <T> runWriteAction(computation: Computable<T>): T {
        lock.writeLock().lock()
        try {
            return computation.compute()
        } finally {
            lock.writeLock().unlock()
        }
    }

    override fun getMessageBus(): MessageBus = bus
    override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

    override fun dispose() {
        scope.cancel()
        bus.dispose()
    }
}
