/*
 * Shows server work-done progress as IDE background tasks keyed by progress token. begin starts a
 * task whose run loop polls a latch every 50 ms and copies the latest message, cancellability and
 * percentage into the indicator. report updates those fields, while end and cancel remove the
 * token and release the latch. When the user cancels a cancellable task, the token is removed and
 * onCancel is called with it.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class ProgressTracker(private val project: Project, private val onCancel: (Either<String, Int>) -> Unit) {
    private val progresses = ConcurrentHashMap<Either<String, Int>, Progress>()

    private inner class Progress(
        val token: Either<String, Int>, title: String, @Volatile var message: String?, @Volatile var cancellable: Boolean, @Volatile var percentage: Int?,
    ) : Task.Backgroundable(project, title, true) {
        // Counted down once to stop the run loop; begin, end and cancel all release it.
        val ended = CountDownLatch(1)

        override fun run(indicator: ProgressIndicator) {
            do {
                // The indicator is refreshed one more time after the latch opens, so the final
                // message set by end is still shown.
                val done = ended.await(50, TimeUnit.MILLISECONDS)
                message?.let { indicator.text2 = it }
                indicator.isIndeterminate = percentage == null
                // Example: a percentage of 40 gives a fraction of 0.4; null makes the bar
                // indeterminate.
                percentage?.let { indicator.fraction = it / 100.0 }
                // Cancellation is acted on only while the progress is still running and the server
                // allowed it.
                if (!done && indicator.isCanceled && cancellable) {
                    progresses.remove(token)
                    return onCancel(token)
                }
            } while (!done && project?.isDisposed != true)
        }

        fun update(message: String?, cancellable: Boolean, percentage: Int?) {
            // A null message keeps the previous one, but cancellable and percentage are always
            // replaced.
            if (message != null) this.message = message
            this.cancellable = cancellable
            this.percentage = percentage
        }
    }

    /**
     * Removes and stops any task already using this token, so a later begin starts fresh.
     */
    fun create(token: Either<String, Int>) = cancel(token)

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        val progress = Progress(token, title, message, cancellable, percentage)
        // A second begin with the same token replaces the entry and stops the earlier task.
        progresses.put(token, progress)?.ended?.countDown()
        ProgressManager.getInstance().run(progress)
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        progresses[token]?.update(message, cancellable, percentage)
    }

    fun end(token: Either<String, Int>, message: String?) {
        // The last update sets percentage to null, which makes the bar indeterminate before it
        // closes.
        progresses.remove(token)?.apply { update(message, cancellable, null) }?.ended?.countDown()
    }

    fun cancel(token: Either<String, Int>) { progresses.remove(token)?.ended?.countDown() }

    fun cancelAll() = progresses.keys.forEach(::cancel)
}
