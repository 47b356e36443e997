package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem

/** A node of a language server hierarchy: one item, shown with its name and detail. */
class LanguageServerHierarchyNodeDescriptor(
    project: Project,
    parentDescriptor: HierarchyNodeDescriptor?,
    val item: LanguageServerHierarchyItem,
    isBase: Boolean,
) : HierarchyNodeDescriptor(project, parentDescriptor, item, isBase) {
    override val presentableText: String
        get() = item.detail?.let { "${item.name} ($it)" } ?: item.name
}
