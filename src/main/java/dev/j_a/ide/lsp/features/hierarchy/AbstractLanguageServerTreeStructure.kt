package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport
import kotlinx.coroutines.runBlocking

/** A hierarchy tree whose children are fetched from a language server, node by node as the tree expands. */
abstract class AbstractLanguageServerTreeStructure(
    project: Project,
    protected val configuration: LanguageServerConfiguration<*>,
    private val support: LanguageServerHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : HierarchyTreeStructure(project, baseNodeDescriptor) {
    protected fun support(): LanguageServerHierarchySupport = support

    /** The items below [item]: supertypes, subtypes, callers or callees. */
    protected abstract suspend fun fetchChildren(item: LanguageServerHierarchyItem): Set<LanguageServerHierarchyItem>

    override fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any> {
        descriptor as LanguageServerHierarchyNodeDescriptor
        val children = runBlocking { fetchChildren(descriptor.item) }
        return children.map { LanguageServerHierarchyNodeDescriptor(myProject, descriptor, it, false) }.toTypedArray()
    }
}
