// Stand-in for the IntelliJ Platform: runs tasks on pooled threads; tests can see and cancel the running ones.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.coroutines.cancellation.CancellationException

class ProgressManager private constructor() {
    private val running = CopyOnWriteArrayList<Pair<String, ProgressIndicator>>()
    private val pool = Executors.newCachedThreadPool { Thread(it, "Progress task").apply { isDaemon = true } }

    /** Runs [task] on a pooled thread; then, on the EDT, onCancel() if it was cancelled and onFinished(). */
    fun run(task: Task) {
        val indicator = TaskIndicator()
        val entry: Pair<String, ProgressIndicator> = task.title to indicator
        running += entry
        pool.execute {
            try {
                task.run(indicator)
            } catch (e: Throwable) {
                if (e is ProcessCanceledException || e is CancellationException) indicator.cancel()
                else LOG.error("Task '${task.title}' failed", e)
            } finally {
                indicator.isRunning = false
                running.removeIf { it === entry }
            }
            ApplicationManager.getApplication().invokeLater {
                if (indicator.isCanceled) task.onCancel()
                task.onFinished()
            }
        }
    }

    /** Stand-in only: the titles and indicators of the tasks running now, so that a test can cancel one as a user would. */
    fun runningIndicators(): List<Pair<String, ProgressIndicator>> = running.toList()

    private class TaskIndicator : ProgressIndicator {
        @Volatile override var text: String? = null
        @Volatile override var text2: String? = null
        @Volatile override var fraction: Double = 0.0
        @Volatile override var isIndeterminate: Boolean = true
        @Volatile override var isCanceled: Boolean = false
        @Volatile override var isRunning: Boolean = true

        override fun cancel() {
            isCanceled = true
        }

        override fun checkCanceled() {
            if (isCanceled) throw ProcessCanceledException()
        }
    }

    companion object {
        private val LOG = Logger.getInstance(ProgressManager::class.java)
        private val instance = ProgressManager()

        @JvmStatic
        fun getInstance(): ProgressManager = instance
    }
}
