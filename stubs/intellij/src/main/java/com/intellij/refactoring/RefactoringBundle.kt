// Stand-in for the IntelliJ Platform: refactoring messages.
package com.intellij.refactoring

object RefactoringBundle {
  /**
   * Knows two keys and ignores params; IntelliJ's bundle formats many messages.
   */
  fun message(key: String, vararg params: Any?) =
    if (key == "rename.title" || key == "command.name.rename") "Rename" else error("No message $key")

  fun getCannotRefactorMessage(message: String?) = "Cannot perform refactoring." + message?.let { "\n$it" }.orEmpty()
}
