// Stand-in for the IntelliJ Platform: a file as one plain-text element (its text is its document's).
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

interface PsiFile : PsiElement {
    val virtualFile: VirtualFile?
    val name: String
    val text: String
}
