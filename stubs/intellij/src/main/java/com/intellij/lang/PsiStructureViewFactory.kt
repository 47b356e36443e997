// Stand-in for the IntelliJ Platform: gives the structure view of a file.
package com.intellij.lang

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.psi.PsiFile

interface PsiStructureViewFactory {
  fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder?
}
