package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyItem

internal data class TypeHierarchyItemAdapter(override val configurationId: String, val item: TypeHierarchyItem) : LanguageServerHierarchyItem {
    override val name: String get() = item.name
    override val detail: String? get() = item.detail
    override val uri: String get() = item.uri
}
