// Stand-in for the IntelliJ Platform: a text editor over a document, with a caret and a selection.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface Editor {
    val document: Document
    val project: Project?
    val caretModel: CaretModel
    val selectionModel: SelectionModel
    val lineHeight: Int
    val contentComponent: JComponent
}

interface CaretModel {
    val offset: Int
    fun moveToOffset(offset: Int)
}

interface SelectionModel {
    /** Without a selection, start and end are the caret offset. */
    val selectionStart: Int
    val selectionEnd: Int
    fun setSelection(startOffset: Int, endOffset: Int)
    fun hasSelection(): Boolean
}
