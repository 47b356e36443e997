package dev.welroro.ide.lsp.features.hierarchy.callHierarchy.tree

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import org.eclipse.lsp4j.CallHierarchyItem

internal data class CallHierarchyItemAdapter(override val configurationId: String, val item: CallHierarchyItem) : LanguageServerHierarchyItem {
    override val name: String get() = item.name
    override val detail: String? get() = item.detail
    override val uri: String get() = item.uri
}
