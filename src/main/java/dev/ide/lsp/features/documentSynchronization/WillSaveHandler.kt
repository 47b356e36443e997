package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * `textDocument/willSave` — notifies the server that a document is
 * about to be saved.
 */
internal class WillSaveHandler(private val params: WillSaveTextDocumentParams) {
    suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        server.textDocumentService.willSave(params)
    }
}
