// Stand-in for the IntelliJ Platform: commands.
package com.intellij.openapi.command

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.*

object CommandProcessor {
  /** Stand-in only: null outside commands. */
  @Volatile var currentCommandName: String? = null
    private set

  fun getInstance() = this

  /** A nested command joins the outer one. */
  fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?) = run(name, runnable::run)

  internal fun <T> run(name: String?, block: () -> T): T {
    if (currentCommandName != null) return block()
    currentCommandName = name.orEmpty()
    try {
      return block()
    } finally {
      currentCommandName = null
    }
  }
}

/**
 * Takes no write lock here, unlike the platform's write command.
 */
suspend fun <T> writeCommandAction(project: Project, commandName: String, block: () -> T) = withContext(Dispatchers.EDT) { CommandProcessor.run(commandName, block) }
