// Stand-in for the IntelliJ Platform: one plain-text PsiFile per file of a project.
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

class PsiManager private constructor(private val project: Project) {
    private val files = HashMap<VirtualFile, PsiFile>()

    fun findFile(file: VirtualFile): PsiFile? {
        if (!file.isValid || file.isDirectory) return null
        return synchronized(files) { files.getOrPut(file) { PlainTextFile(project, file) } }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager =
            (project as ProjectImpl).component(PsiManager::class.java) { PsiManager(project) }
    }
}

private class PlainTextFile(override val project: Project, override val virtualFile: VirtualFile) : PsiFile {
    private val document get() = FileDocumentManager.getInstance().getDocument(virtualFile)

    override val containingFile: PsiFile get() = this
    override val name: String get() = virtualFile.name
    override val text: String get() = document?.text.orEmpty()
    override val textRange: TextRange get() = TextRange(0, document?.textLength ?: 0)
    override val textOffset: Int get() = 0
    override val isValid: Boolean get() = !project.isDisposed && virtualFile.isValid
    override fun toString() = "PsiFile:$name"
}
