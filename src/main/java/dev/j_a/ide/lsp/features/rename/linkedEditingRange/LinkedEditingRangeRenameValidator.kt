/*
 * Accepts a new rename name only if all of it matches the given pattern, else rejects it with a
 * localized message citing the name and pattern.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.refactoring.rename.api.RenameValidationResult
import com.intellij.refactoring.rename.api.RenameValidator
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

class LinkedEditingRangeRenameValidator(private val namePatternString: String) : RenameValidator {
  /**
   * Compiled once at construction; a malformed pattern throws here rather than in validate.
   */
  private val regex = namePatternString.toRegex()

  override fun validate(newName: String): RenameValidationResult =
    if (newName.matches(regex)) {
      RenameValidationResult.ok()
    } else {
      RenameValidationResult.invalid(
        LanguageServerMessageBundle.i18n(invalidMessage, newName, namePatternString),
      )
    }

  companion object {
    private const val invalidMessage = "rename.linkedEditing.invalidName"
  }
}
