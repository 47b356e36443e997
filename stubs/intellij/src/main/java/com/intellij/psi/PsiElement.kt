// Stand-in for the IntelliJ Platform: an element of a file's syntax tree.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

interface PsiElement {
    val project: Project
    val containingFile: PsiFile?
    val textRange: TextRange
    val textOffset: Int
    val isValid: Boolean
}
