// Stand-in for the IntelliJ Platform: a node of a hierarchy tree, holding the element it shows.
package com.intellij.ide.hierarchy

import com.intellij.openapi.project.Project

abstract class HierarchyNodeDescriptor(
    val project: Project,
    val parentDescriptor: HierarchyNodeDescriptor?,
    open val element: Any,
    val isBase: Boolean,
) {
    /** The text the tree shows for this node. */
    abstract val presentableText: String

    override fun toString(): String = presentableText
}
