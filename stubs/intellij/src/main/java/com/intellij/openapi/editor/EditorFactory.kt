// Stand-in for the IntelliJ Platform: creates and releases editors; caret and selection follow document changes.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import javax.swing.JPanel

class EditorFactory private constructor() {
    fun createEditor(document: Document, project: Project?): Editor = EditorImpl(document, project)

    fun releaseEditor(editor: Editor) {
        (editor as? EditorImpl)?.let { Disposer.dispose(it.disposable) }
    }

    companion object {
        private val instance = EditorFactory()

        @JvmStatic
        fun getInstance(): EditorFactory = instance
    }
}

private class EditorImpl(override val document: Document, override val project: Project?) : Editor {
    val disposable = Disposer.newDisposable()
    @Volatile private var caret = 0
    @Volatile private var selection: IntRange? = null

    override val lineHeight = 16
    override val contentComponent: JComponent by lazy { JPanel() }

    override val caretModel = object : CaretModel {
        override val offset: Int get() = caret
        override fun moveToOffset(offset: Int) {
            caret = offset.coerceIn(0, document.textLength)
        }
    }

    override val selectionModel = object : SelectionModel {
        override val selectionStart: Int get() = selection?.first ?: caret
        override val selectionEnd: Int get() = selection?.last ?: caret
        override fun setSelection(startOffset: Int, endOffset: Int) {
            val length = document.textLength
            selection = minOf(startOffset, endOffset).coerceIn(0, length)..maxOf(startOffset, endOffset).coerceIn(0, length)
        }
        override fun hasSelection() = selection.let { it != null && it.first != it.last }
    }

    init {
        document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                val oldEnd = event.offset + event.oldFragment.length
                val newEnd = event.offset + event.newFragment.length
                fun shift(offset: Int) = when {
                    offset >= oldEnd -> offset + newEnd - oldEnd
                    offset > event.offset -> minOf(offset, newEnd)
                    else -> offset
                }
                caret = shift(caret)
                selection = selection?.let { shift(it.first)..shift(it.last) }
            }
        }, disposable)
    }

    override fun toString() = "Editor($document)"
}
