/*
 * Wraps a type hierarchy prepare request as a suspending function value. The document and position
 * are captured at construction, and invoking the function with a server sends the request and
 * returns the server's items.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.services.LanguageServer

internal class PrepareTypeHierarchyFunction(
    private val textDocument: TextDocumentIdentifier,
    private val position: Position
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<TypeHierarchyItem>? {

    override suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<TypeHierarchyItem>? {
        // The server's reply, including null, is returned unchanged, so callers must handle a
        // missing result.
        val params = TypeHierarchyPrepareParams(textDocument, position)
        return server.textDocumentService.prepareTypeHierarchy(params)
    }
}
