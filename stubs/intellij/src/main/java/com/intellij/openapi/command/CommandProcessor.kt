// Stand-in for the IntelliJ Platform: runs named commands (an undoable unit in the IDE); nested commands join the outer one.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor private constructor() {
    /** The name of the command running now ("" for an unnamed one), null outside commands. */
    @Volatile
    var currentCommandName: String? = null
        private set

    fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?) {
        if (currentCommandName != null) return runnable.run()
        currentCommandName = name.orEmpty()
        try {
            runnable.run()
        } finally {
            currentCommandName = null
        }
    }

    companion object {
        private val instance = CommandProcessor()

        @JvmStatic
        fun getInstance(): CommandProcessor = instance
    }
}
