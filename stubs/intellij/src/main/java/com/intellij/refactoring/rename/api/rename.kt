// Stand-in for the IntelliJ Platform: name checks.
package com.intellij.refactoring.rename.api

interface RenameValidator {
  fun validate(newName: String): RenameValidationResult
}

class RenameValidationResult private constructor(val isValid: Boolean, val message: String?) {
  companion object {
    fun ok() = RenameValidationResult(true, null)
    fun invalid(message: String) = RenameValidationResult(false, message)
  }
}
