// Stand-in for the IntelliJ Platform: blocking progress that keeps the EDT dispatching events while it waits.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue
import java.awt.Toolkit
import kotlin.coroutines.CoroutineContext

/** Runs [action] on Dispatchers.Default and waits for it; on the EDT, events (Dispatchers.EDT among them) keep being dispatched. */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
    runBlockingPumpingEdt(Dispatchers.Default, action)

internal fun <T> runBlockingPumpingEdt(context: CoroutineContext, action: suspend CoroutineScope.() -> T): T {
    if (!EventQueue.isDispatchThread()) return runBlocking(context, action)
    val result = CoroutineScope(context).async(block = action)
    while (!result.isCompleted) {
        val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
        // exit() is posted as an event so that it always runs inside the loop entered below
        result.invokeOnCompletion { EventQueue.invokeLater { loop.exit() } }
        loop.enter()
    }
    return runBlocking { result.await() }
}
