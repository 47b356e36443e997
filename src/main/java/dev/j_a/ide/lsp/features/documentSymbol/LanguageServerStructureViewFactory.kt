package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import dev.ide.lsp.impl.loadDocumentSymbols
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.runBlocking

/** The structure view of files that a running server gives document symbols for. */
internal class LanguageServerStructureViewFactory : PsiStructureViewFactory {
    override fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder? {
        val file = psiFile.virtualFile ?: return null
        val configuration = LanguageServerManager.getInstance(psiFile.project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.documentSymbol, ClientFeatures.TextDocument.documentSymbol)
        }.firstOrNull() ?: return null
        return object : TreeBasedStructureViewBuilder() {
            override fun createStructureViewModel(editor: Editor?): StructureViewModel {
                val uri = configuration.uriFromClient(file)
                runBlocking { loadDocumentSymbols(configuration, uri) }
                return LanguageServerStructureViewModel(psiFile, configuration, uri)
            }
        }
    }
}
