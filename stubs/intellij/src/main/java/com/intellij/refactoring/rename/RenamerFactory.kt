// Stand-in for the IntelliJ Platform: renamers.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName

interface RenamerFactory {
  fun createRenamers(dataContext: DataContext): Collection<Renamer>

  companion object {
    val EP_NAME = ExtensionPointName<RenamerFactory>("com.intellij.renamerFactory")
  }
}
