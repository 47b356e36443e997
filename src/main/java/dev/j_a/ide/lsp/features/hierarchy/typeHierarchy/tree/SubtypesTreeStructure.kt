/*
 * Builds the subtypes side of a type hierarchy tree from a language server. The inherited tree
 * logic calls fetchChildren for a node. The node's adapter is unwrapped to its protocol item, and
 * a subtypes request is sent. The results are then wrapped back into adapters tagged with the
 * support's id.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import org.eclipse.lsp4j.TypeHierarchySubtypesParams

class SubtypesTreeStructure(
    project: Project,
    serverConfiguration: LanguageServerConfiguration<*>,
    support: LanguageServerTypeHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor
) : AbstractLanguageServerTreeStructure(
    project,
    serverConfiguration,
    support,
    baseNodeDescriptor
) {

    init {
        // Hands the inherited base descriptor to setBaseElement during construction; the
        // supertypes structure makes no such call.
        setBaseElement(myBaseDescriptor)
    }

    override suspend fun fetchChildren(item: LanguageServerHierarchyItem): Set<LanguageServerHierarchyItem> {
        // Any hierarchy item that is not a TypeHierarchyItemAdapter makes this cast throw
        // ClassCastException.
        val typeItem = (item as TypeHierarchyItemAdapter).item

        val textDocumentService = support().server.textDocumentService
        val params = TypeHierarchySubtypesParams(typeItem)
        val subtypeItems = textDocumentService.typeHierarchySubtypes(params)
            ?: return emptySet()

        // Keeps the server's order; whether repeated items collapse depends on the adapter's
        // equality.
        val items = LinkedHashSet<LanguageServerHierarchyItem>(subtypeItems.size)

        for (subtypeItem in subtypeItems) {
            items.add(TypeHierarchyItemAdapter(support().id, subtypeItem))
        }

        return items
    }
}
