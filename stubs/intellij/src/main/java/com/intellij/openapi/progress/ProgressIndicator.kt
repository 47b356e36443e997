// Stand-in for the IntelliJ Platform: the progress and cancellation state of a running task.
package com.intellij.openapi.progress

interface ProgressIndicator {
    var text: String?
    var text2: String?
    var fraction: Double
    var isIndeterminate: Boolean
    val isCanceled: Boolean
    val isRunning: Boolean
    fun cancel()
    /** Throws ProcessCanceledException once cancelled. */
    fun checkCanceled()
}
