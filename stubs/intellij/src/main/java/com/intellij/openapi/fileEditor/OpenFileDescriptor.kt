// Stand-in for the IntelliJ Platform: a place in a file to open an editor at (an offset, or a line and column; -1 = none).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class OpenFileDescriptor private constructor(
    val project: Project,
    val file: VirtualFile,
    val offset: Int,
    val line: Int,
    val column: Int,
) {
    constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, offset, -1, -1)
    constructor(project: Project, file: VirtualFile, line: Int, column: Int) : this(project, file, -1, line, column)

    fun navigate(requestFocus: Boolean) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus)
    }

    internal fun targetOffset(document: Document): Int? = when {
        offset >= 0 -> minOf(offset, document.textLength)
        line >= 0 -> {
            val targetLine = minOf(line, document.lineCount - 1)
            minOf(document.getLineStartOffset(targetLine) + maxOf(column, 0), document.getLineEndOffset(targetLine))
        }
        else -> null
    }
}
