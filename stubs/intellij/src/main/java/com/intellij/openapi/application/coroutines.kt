// Stand-in for the IntelliJ Platform: the EDT coroutine dispatcher and suspending read/write actions.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext) = !EventQueue.isDispatchThread()
    override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
    override fun toString() = "Dispatchers.EDT"
}

/** Runs coroutines on the AWT event dispatch thread. */
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

/** Runs [block] in a read action on the current thread. */
suspend fun <T> readAction(block: () -> T): T {
    coroutineContext.ensureActive()
    return ApplicationManager.getApplication().runReadAction(Computable(block))
}

/** Runs [block] in a write action on the EDT. */
suspend fun <T> writeAction(block: () -> T): T =
    withContext(Dispatchers.EDT) { ApplicationManager.getApplication().runWriteAction(Computable(block)) }
