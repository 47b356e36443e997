package dev.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerManager

/** Offers the language server renamer for files that a running server serves. */
internal class LanguageServerRenamerFactory : RenamerFactory {
    override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return emptyList()
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return emptyList()
        val served = LanguageServerManager.getInstance(project).findServerConfigurations { it.descriptor.isSupported(file) }.isNotEmpty()
        return if (served) listOf(LanguageServerChoosingRenamer(dataContext)) else emptyList()
    }
}
