// Stand-in for the IntelliJ Platform: background tasks.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.*
import kotlin.concurrent.thread

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  abstract class Backgroundable(project: Project?, title: String, canBeCancelled: Boolean = true) : Task(project, title)
}

class ProgressIndicator internal constructor() {
  @Volatile var text2: String? = null
  @Volatile var fraction = 0.0
  @Volatile var isIndeterminate = true
  @Volatile var isCanceled = false
    private set

  fun cancel() { isCanceled = true }
}

object ProgressManager {
  private val running = CopyOnWriteArrayList<Pair<String, ProgressIndicator>>()
  fun getInstance() = this

  /**
   * Every task runs on its own daemon thread, Backgroundable or not, and no onSuccess or
   * onFinished callbacks exist to be called.
   */
  fun run(task: Task) {
    val entry = task.title to ProgressIndicator()
    running += entry
    thread(isDaemon = true) {
      try {
        task.run(entry.second)
      } catch (e: CancellationException) {
        entry.second.cancel()
      } catch (e: Exception) {
        Logger.getInstance(javaClass).error("${task.title} failed", e)
      }
      running -= entry
    }
  }

  /** Stand-in only: for tests to cancel tasks. */
  fun runningIndicators() = running.toList()
}
