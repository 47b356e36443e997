// Stand-in for the IntelliJ Platform: modal progress.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.*
import java.awt.*
import kotlin.coroutines.CoroutineContext

/**
 * Ignores project and title and shows no dialog, while IntelliJ shows a modal progress window.
 */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T) =
  runBlockingPumpingEdt(Dispatchers.Default, action)

internal fun <T> runBlockingPumpingEdt(context: CoroutineContext, action: suspend CoroutineScope.() -> T): T {
  if (!EventQueue.isDispatchThread()) return runBlocking(context, action)
  val result = CoroutineScope(context).async(block = action)
  while (!result.isCompleted) {
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    // posted, so that exit() runs inside the loop entered below
    result.invokeOnCompletion { EventQueue.invokeLater { loop.exit() } }
    loop.enter()
  }
  return runBlocking { result.await() }
}
