// Stand-in for the IntelliJ Platform: plain-text PSI.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

interface PsiElement {
  val project: Project
}

class PsiFile internal constructor(override val project: Project, private val file: VirtualFile) : PsiElement {
  val virtualFile: VirtualFile? get() = file
  val name get() = file.name
}

class PsiManager internal constructor(private val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()
  /**
   * One generic PsiFile per file; IntelliJ builds PSI by the file's language.
   */
  fun findFile(file: VirtualFile) = if (file.isValid && !file.isDirectory) files.computeIfAbsent(file) { PsiFile(project, it) } else null

  companion object {
    fun getInstance(project: Project) = project.psiManager
  }
}
