/*
 * Builds the supertypes side of a type hierarchy tree from a language server. For each node the
 * tree asks to expand, fetchChildren unwraps the adapter to its protocol item and requests that
 * item's supertypes. It then rewraps each result as an adapter carrying the support's id. Unlike
 * the subtypes structure, it sets no base element itself.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import org.eclipse.lsp4j.TypeHierarchySupertypesParams

class SupertypesTreeStructure(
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

    override suspend fun fetchChildren(item: LanguageServerHierarchyItem): Set<LanguageServerHierarchyItem> {
        // The cast throws ClassCastException if any other hierarchy item kind reaches this
        // structure.
        val typeItem = (item as TypeHierarchyItemAdapter).item

        val textDocumentService = support().server.textDocumentService
        val params = TypeHierarchySupertypesParams(typeItem)
        val supertypeItems = textDocumentService.typeHierarchySupertypes(params)
            ?: return emptySet()

        // Sized to the reply and insertion ordered, so supertypes appear in the server's order.
        val items = LinkedHashSet<LanguageServerHierarchyItem>(supertypeItems.size)

        for (superItem in supertypeItems) {
            items.add(TypeHierarchyItemAdapter(support().id, superItem))
        }

        return items
    }
}
