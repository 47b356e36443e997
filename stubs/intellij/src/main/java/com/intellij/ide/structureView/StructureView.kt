// Stand-in for the IntelliJ Platform: the model of a file's structure view.
package com.intellij.ide.structureView

import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.openapi.editor.Editor
import com.intellij.pom.Navigatable

interface StructureViewBuilder

abstract class TreeBasedStructureViewBuilder : StructureViewBuilder {
  abstract fun createStructureViewModel(editor: Editor?): StructureViewModel
}

interface StructureViewModel {
  val root: StructureViewTreeElement
}

interface StructureViewTreeElement : TreeElement, Navigatable {
  val value: Any
}
