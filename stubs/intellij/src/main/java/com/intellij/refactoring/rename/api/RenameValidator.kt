// Stand-in for the IntelliJ Platform: checks a new name.
package com.intellij.refactoring.rename.api

interface RenameValidator {
    fun validate(newName: String): RenameValidationResult
}
