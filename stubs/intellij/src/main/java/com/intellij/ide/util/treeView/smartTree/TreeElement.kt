// Stand-in for the IntelliJ Platform: a node of a structure tree.
package com.intellij.ide.util.treeView.smartTree

import com.intellij.navigation.ItemPresentation

interface TreeElement {
  val presentation: ItemPresentation
  val children: Array<out TreeElement>
}
