/*
 * Pairs the client's and the server's forms of a document URI; identifiers sent to the server and
 * toString both use the server form.
 */
package dev.j_a.ide.lsp.api.uri

import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

data class DocumentUri(val clientUri: String, val serverUri: String) {
    override fun toString() = serverUri
}

object DocumentUris {
    @JvmStatic
    fun asIdentifier(uri: DocumentUri) = TextDocumentIdentifier(uri.serverUri)

    @JvmStatic
    fun withoutVersion(identifier: VersionedTextDocumentIdentifier) = TextDocumentIdentifier(identifier.uri)
}
