package dev.j_a.ide.lsp.api.uri

import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

object DocumentUris {
    @JvmStatic
    fun asIdentifier(uri: DocumentUri): TextDocumentIdentifier = TextDocumentIdentifier(uri.serverUri)

    @JvmStatic
    fun withoutVersion(identifier: VersionedTextDocumentIdentifier): TextDocumentIdentifier = TextDocumentIdentifier(identifier.uri)
}
