/*
 * Presents an LSP call hierarchy item as a generic hierarchy item, taking its name and detail from
 * the item and keeping the configuration id.
 */
package dev.welroro.ide.lsp.features.hierarchy.callHierarchy.tree

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import org.eclipse.lsp4j.CallHierarchyItem

internal data class CallHierarchyItemAdapter(override val configurationId: String, val item: CallHierarchyItem) : LanguageServerHierarchyItem {
    override val name get() = item.name
    override val detail get() = item.detail
}
