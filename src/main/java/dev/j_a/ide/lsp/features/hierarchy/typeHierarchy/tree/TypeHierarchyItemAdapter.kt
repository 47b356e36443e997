/*
 * Presents an LSP type hierarchy item as a generic hierarchy item, taking its name and detail from
 * the item and keeping the configuration id.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyItem

internal data class TypeHierarchyItemAdapter(override val configurationId: String, val item: TypeHierarchyItem) : LanguageServerHierarchyItem {
    override val name get() = item.name
    override val detail get() = item.detail
}
