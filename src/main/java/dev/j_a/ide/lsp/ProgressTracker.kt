package dev.j_a.ide.lsp

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Shows the server's work-done progress as background tasks of the IDE, one per token.
 * A user's cancel of a cancellable task is passed to [onCancel] with the token.
 */
internal class ProgressTracker(
    private val project: Project,
    private val onCancel: (Either<String, Int>) -> Unit,
) {
    private val progresses = ConcurrentHashMap<Either<String, Int>, Progress>()

    private inner class Progress(val token: Either<String, Int>, title: String) : Task.Backgroundable(project, title, true) {
        val ended = CountDownLatch(1)

        @Volatile
        var indicator: ProgressIndicator? = null

        @Volatile
        var cancellable = false

        @Volatile
        private var message: String? = null

        @Volatile
        private var percentage: Int? = null

        override fun run(indicator: ProgressIndicator) {
            this.indicator = indicator
            show(indicator)
            while (!ended.await(POLL_MS, TimeUnit.MILLISECONDS)) {
                if (indicator.isCanceled && cancellable) {
                    progresses.remove(token)
                    onCancel(token)
                    return
                }
            }
        }

        fun update(message: String?, percentage: Int?) {
            if (message != null) this.message = message
            this.percentage = percentage
            indicator?.let { show(it) }
        }

        private fun show(indicator: ProgressIndicator) {
            message?.let { indicator.text2 = it }
            val percentage = percentage
            indicator.isIndeterminate = percentage == null
            if (percentage != null) indicator.fraction = percentage / 100.0
        }
    }

    /** The server created [token]; its task starts with `begin`. */
    fun create(token: Either<String, Int>) {
        progresses.remove(token)?.ended?.countDown()
    }

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        val progress = Progress(token, title)
        progress.cancellable = cancellable
        progresses.put(token, progress)?.ended?.countDown()
        progress.update(message, percentage)
        ProgressManager.getInstance().run(progress)
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        val progress = progresses[token] ?: return
        progress.cancellable = cancellable
        progress.update(message, percentage)
    }

    fun end(token: Either<String, Int>, message: String?) {
        val progress = progresses.remove(token) ?: return
        progress.update(message, null)
        progress.ended.countDown()
    }

    /** Ends the task of [token] without telling the server. */
    fun cancel(token: Either<String, Int>) {
        progresses.remove(token)?.ended?.countDown()
    }

    fun cancelAll() {
        progresses.keys.toList().forEach { cancel(it) }
    }

    private companion object {
        const val POLL_MS = 50L
    }
}
