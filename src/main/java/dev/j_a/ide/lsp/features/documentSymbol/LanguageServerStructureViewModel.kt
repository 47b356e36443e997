package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.PluginKey
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/** The structure of a file from the document symbols a server gave for it: nested symbols as children. */
internal class LanguageServerStructureViewModel(
    private val file: PsiFile,
    private val configuration: LanguageServerConfiguration<*>,
    uri: DocumentUri,
) : StructureViewModel {
    private inner class Element(private val name: String, private val range: Range?, override val children: Array<StructureViewTreeElement>) :
        StructureViewTreeElement {
        override val value: Any get() = name
        override val presentation: ItemPresentation = object : ItemPresentation {
            override val presentableText: String get() = name
            override val locationString: String? get() = null
        }

        override fun canNavigate(): Boolean = range != null
        override fun canNavigateToSource(): Boolean = range != null

        override fun navigate(requestFocus: Boolean) {
            val virtualFile = file.virtualFile ?: return
            val document = FileDocumentManager.getInstance().getDocument(virtualFile) ?: return
            val offset = configuration.positionEncoding.positionToOffset(document, (range ?: return).start)
            FileEditorManager.getInstance(file.project).openTextEditor(OpenFileDescriptor(file.project, virtualFile, offset), requestFocus)
        }
    }

    private fun element(symbol: DocumentSymbol): Element =
        Element(symbol.name, symbol.selectionRange, symbol.children.orEmpty().map { element(it) }.toTypedArray())

    override val root: StructureViewTreeElement = Element(
        file.name,
        null,
        configuration.getUserData(symbolsKey)?.get(uri.serverUri).orEmpty()
            .map { if (it.isRight) element(it.right) else Element(it.left.name, it.left.location.range, emptyArray()) }
            .toTypedArray(),
    )

    companion object {
        private val symbolsKey = PluginKey.create<ConcurrentHashMap<String, List<Either<SymbolInformation, DocumentSymbol>>>>("documentSymbols")

        /** Asks the server for the document's symbols and keeps them for that document. */
        suspend fun loadDocumentSymbols(configuration: LanguageServerConfiguration<*>, uri: DocumentUri) {
            val symbols = configuration.sendRequestAsync {
                it.textDocumentService.documentSymbol(DocumentSymbolParams(DocumentUris.asIdentifier(uri)))
            } ?: return
            val store = synchronized(configuration) {
                configuration.getUserData(symbolsKey) ?: ConcurrentHashMap<String, List<Either<SymbolInformation, DocumentSymbol>>>()
                    .also { configuration.putUserData(symbolsKey, it) }
            }
            store[uri.serverUri] = symbols
        }
    }
}
