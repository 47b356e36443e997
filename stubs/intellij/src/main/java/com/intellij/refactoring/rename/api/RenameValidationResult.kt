// Stand-in for the IntelliJ Platform: whether a new name is valid, and why not.
package com.intellij.refactoring.rename.api

class RenameValidationResult private constructor(val isValid: Boolean, val message: String?) {
    override fun toString() = if (isValid) "ok" else "invalid: $message"

    companion object {
        private val OK = RenameValidationResult(true, null)

        @JvmStatic
        fun ok(): RenameValidationResult = OK

        @JvmStatic
        fun invalid(message: String): RenameValidationResult = RenameValidationResult(false, message)
    }
}
