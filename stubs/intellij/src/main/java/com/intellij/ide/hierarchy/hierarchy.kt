// Stand-in for the IntelliJ Platform: hierarchy trees, and what the hierarchy actions ask a plugin for.
package com.intellij.ide.hierarchy

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

abstract class HierarchyNodeDescriptor(val project: Project, val parentDescriptor: HierarchyNodeDescriptor?, open val element: Any, val isBase: Boolean) {
  abstract val presentableText: String
  override fun toString() = presentableText
}

abstract class HierarchyTreeStructure(protected val myProject: Project, protected var myBaseDescriptor: HierarchyNodeDescriptor) {
  var rootElement: Any = myBaseDescriptor
    private set

  fun setBaseElement(descriptor: HierarchyNodeDescriptor) { rootElement = descriptor }
  /**
   * Children are rebuilt on every call and a non-descriptor element fails the cast, whereas the
   * platform caches a descriptor's children and gives an empty array for other elements.
   */
  fun getChildElements(element: Any) = buildChildren(element as HierarchyNodeDescriptor)
  protected abstract fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any>
}


interface HierarchyProvider {
  fun getTarget(dataContext: DataContext): PsiElement?
  fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser
  fun browserActivated(hierarchyBrowser: HierarchyBrowser)
}

interface HierarchyBrowser {
  fun createHierarchyTreeStructure(type: String, psiElement: PsiElement): HierarchyTreeStructure?
}

object TypeHierarchyBrowserBase {
  const val SUPERTYPES_HIERARCHY_TYPE = "Supertypes"
  const val SUBTYPES_HIERARCHY_TYPE = "Subtypes"
}

object CallHierarchyBrowserBase {
  const val CALLER_TYPE = "Callers"
  const val CALLEE_TYPE = "Callees"
}
