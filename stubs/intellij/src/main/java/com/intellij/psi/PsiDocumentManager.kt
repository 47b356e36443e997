// Stand-in for the IntelliJ Platform: maps PSI files to documents (PSI is plain text here, so commits do nothing).
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl

class PsiDocumentManager private constructor() {
    fun getDocument(file: PsiFile): Document? = file.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }

    fun commitAllDocuments() {}

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager =
            (project as ProjectImpl).component(PsiDocumentManager::class.java) { PsiDocumentManager() }
    }
}
