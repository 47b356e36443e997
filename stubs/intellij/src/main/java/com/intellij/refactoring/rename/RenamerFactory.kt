// Stand-in for the IntelliJ Platform: supplies renamers for a data context (extension point com.intellij.renamerFactory).
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName

interface RenamerFactory {
    fun createRenamers(dataContext: DataContext): Collection<Renamer>

    companion object {
        @JvmField
        val EP_NAME: ExtensionPointName<RenamerFactory> = ExtensionPointName("com.intellij.renamerFactory")
    }
}
