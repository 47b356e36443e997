/*
 * Holds only a document URI and, once invoked with a server, sends a close notification for it,
 * carrying no file content.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * `textDocument/didClose` — notifies the server that the document at [uri]
 * was closed.
 */
internal class DidCloseHandler(private val uri: DocumentUri) {
    suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        // The URI is first turned into a text document identifier, the form the close parameters
        // take.
        server.textDocumentService.didClose(
            DidCloseTextDocumentParams(DocumentUris.asIdentifier(uri)),
        )
    }
}
