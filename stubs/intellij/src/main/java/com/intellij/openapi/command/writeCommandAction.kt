// Stand-in for the IntelliJ Platform: a write action inside a named command, on the EDT.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> writeCommandAction(project: Project, commandName: String, block: () -> T): T =
    withContext(Dispatchers.EDT) {
        var result: Any? = null
        CommandProcessor.getInstance().executeCommand(project, {
            result = ApplicationManager.getApplication().runWriteAction(Computable(block))
        }, commandName, null)
        @Suppress("UNCHECKED_CAST")
        result as T
    }
