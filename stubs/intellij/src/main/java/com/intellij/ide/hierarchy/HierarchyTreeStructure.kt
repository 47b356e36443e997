// Stand-in for the IntelliJ Platform: the structure of a hierarchy tree, whose children the tree asks for node by node.
package com.intellij.ide.hierarchy

import com.intellij.openapi.project.Project

abstract class HierarchyTreeStructure(
    protected val myProject: Project,
    protected var myBaseDescriptor: HierarchyNodeDescriptor,
) {
    private var root: HierarchyNodeDescriptor = myBaseDescriptor

    /** Makes [descriptor] the tree's root. */
    fun setBaseElement(descriptor: HierarchyNodeDescriptor) {
        root = descriptor
    }

    val rootElement: Any get() = root

    /** The children of a node, as the tree asks for them when the node is expanded. */
    fun getChildElements(element: Any): Array<Any> = buildChildren(element as HierarchyNodeDescriptor)

    protected abstract fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any>
}
