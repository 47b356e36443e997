// Stand-in for the IntelliJ Platform: a task run with a progress indicator; onCancel and onFinished run on the EDT.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

abstract class Task(val project: Project?, val title: String, canBeCancelled: Boolean) {
    abstract fun run(indicator: ProgressIndicator)
    open fun onCancel() {}
    open fun onFinished() {}

    abstract class Backgroundable @JvmOverloads constructor(project: Project?, title: String, canBeCancelled: Boolean = true) :
        Task(project, title, canBeCancelled)
}
