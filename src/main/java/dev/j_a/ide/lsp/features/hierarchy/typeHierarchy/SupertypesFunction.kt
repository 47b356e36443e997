/*
 * Wraps a supertypes request for one already prepared type hierarchy item as a suspending function
 * value, so the call can be passed around and run later against a server.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.services.LanguageServer

internal class SupertypesFunction(private val item: TypeHierarchyItem) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<TypeHierarchyItem>? {

    override suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<TypeHierarchyItem>? {
        val params = TypeHierarchySupertypesParams(item)
        // The server's reply is returned as is, null included.
        return server.textDocumentService.typeHierarchySupertypes(params)
    }
}
