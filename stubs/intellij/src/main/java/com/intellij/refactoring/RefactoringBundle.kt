// Stand-in for the IntelliJ Platform: the refactoring messages the library uses.
package com.intellij.refactoring

import java.text.MessageFormat
import java.util.MissingResourceException

object RefactoringBundle {
    private val messages = mapOf(
        "rename.title" to "Rename",
        "command.name.rename" to "Rename",
    )

    @JvmStatic
    fun message(key: String, vararg params: Any?): String {
        val pattern = messages[key] ?: throw MissingResourceException("No message '$key'", "RefactoringBundle", key)
        return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
    }

    @JvmStatic
    fun getCannotRefactorMessage(message: String?): String =
        "Cannot perform refactoring." + (message?.let { "\n$it" } ?: "")
}
