/*
 * Builds the structure view from a language server's document symbols. The factory picks the first
 * configuration that supports them, and creating the view model blocks until the symbols are
 * loaded. The model then reads them from a per-configuration cache keyed by server URI. Nested
 * document symbols become nested elements, while flat symbol information becomes childless ones.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.psi.PsiFile
import dev.ide.lsp.impl.loadDocumentSymbols
import dev.ide.lsp.impl.openEditor
import dev.j_a.ide.lsp.PluginKey
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

internal class LanguageServerStructureViewFactory : PsiStructureViewFactory {
    override fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder? {
        val file = psiFile.virtualFile ?: return null
        // A file with no virtual file, or no supporting configuration, gets no structure view from
        // this factory.
        val configuration = LanguageServerManager.getInstance(psiFile.project).serverConfigurations().firstOrNull {
            it.isSupported(file, ServerFeatures.TextDocument.documentSymbol, ClientFeatures.TextDocument.documentSymbol)
        } ?: return null
        val uri = configuration.uriFromClient(file)
        return object : TreeBasedStructureViewBuilder() {
            override fun createStructureViewModel(editor: Editor?): StructureViewModel {
                // Loading must finish first because the model reads the cache only once, when it
                // is built.
                runBlocking { loadDocumentSymbols(configuration, uri) }
                return LanguageServerStructureViewModel(psiFile, configuration, uri)
            }
        }
    }
}

internal class LanguageServerStructureViewModel(private val file: PsiFile, private val configuration: LanguageServerConfiguration<*>, uri: DocumentUri) :
    StructureViewModel {
    /**
     * Serves as both the tree element and its own presentation; navigation is offered only when a
     * range is known, which the root never has.
     */
    private inner class Element(private val name: String, private val range: Range?, override val children: Array<StructureViewTreeElement>) :
        StructureViewTreeElement, ItemPresentation {
        override val value get() = name
        override val presentation get() = this
        override val presentableText get() = name
        override val locationString: String? get() = null

        override fun canNavigate() = range != null
        override fun canNavigateToSource() = range != null

        /**
         * Does nothing when the file has no virtual file or the element has no range.
         */
        override fun navigate(requestFocus: Boolean) { configuration.openEditor(file.virtualFile ?: return, range?.start ?: return, requestFocus) }
    }

    /**
     * Uses selectionRange, the span of the name, and recurses into children; null children become
     * none.
     */
    private fun element(symbol: DocumentSymbol): Element = Element(symbol.name, symbol.selectionRange, symbol.children.orEmpty().map(::element).toTypedArray())

    /**
     * A URI that was never loaded gives a root with no children.
     */
    override val root: StructureViewTreeElement = Element(file.name, null, configuration.getUserData(symbolsKey)?.get(uri.serverUri).orEmpty()
        .map { if (it.isRight) element(it.right) else Element(it.left.name, it.left.location.range, emptyArray()) }.toTypedArray())

    companion object {
        private val symbolsKey = PluginKey.create<ConcurrentHashMap<String, List<Either<SymbolInformation, DocumentSymbol>>>>("documentSymbols")

        suspend fun loadDocumentSymbols(configuration: LanguageServerConfiguration<*>, uri: DocumentUri) {
            // A null response leaves any earlier cached symbols in place.
            val symbols = configuration.sendRequestAsync { it.textDocumentService.documentSymbol(DocumentSymbolParams(TextDocumentIdentifier(uri.serverUri))) } ?: return
            // If two loads race, putUserDataIfAbsent returns whichever map was stored first, so
            // both loads write into the same map.
            val store = configuration.getUserData(symbolsKey) ?: (configuration as UserDataHolderEx).putUserDataIfAbsent(symbolsKey, ConcurrentHashMap())
            store[uri.serverUri] = symbols
        }
    }
}
