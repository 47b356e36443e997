// Stand-in for the IntelliJ Platform: documents and editors.
package com.intellij.openapi.editor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.*
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.*
import javax.swing.*

/** Line ends are '\n'. */
class Document internal constructor(text: String, internal val file: VirtualFile?) {
  @Volatile var text = text
    private set
  @Volatile private var lineStarts = lineStarts(text)
  @Volatile private var readOnly = false
  @Volatile internal var stamp = 0
  @Volatile internal var savedStamp = 0
  val charsSequence: CharSequence get() = text
  val textLength get() = text.length
  val lineCount get() = lineStarts.size
  val isWritable get() = !readOnly && file?.isWritable != false
  fun setReadOnly(isReadOnly: Boolean) { readOnly = isReadOnly }
  fun getLineNumber(offset: Int) = lineStarts.binarySearch(offset).let { if (it < 0) -it - 2 else it }
  fun getLineStartOffset(line: Int) = lineStarts[line]
  fun getLineEndOffset(line: Int) = lineStarts.getOrNull(line + 1)?.minus(1) ?: textLength
  fun setText(text: CharSequence) = replaceString(0, textLength, text)

  @Synchronized
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    // No write action or command is required here, unlike the platform, which asserts write access
    // before any change; only the read-only check is kept.
    if (!isWritable) throw ReadOnlyModificationException(this, "Read-only")
    val event = DocumentEvent(this, startOffset, text.substring(startOffset, endOffset), s)
    fire { it.beforeDocumentChange(event) }
    text = text.replaceRange(startOffset, endOffset, s)
    lineStarts = lineStarts(text)
    stamp++
    fire { it.documentChanged(event) }
  }

  // Only listeners declared on the editorFactoryDocumentListener extension point are called, since
  // this Document offers no addDocumentListener.
  private fun fire(call: (DocumentListener) -> Unit) = EDITOR_FACTORY_LISTENERS.extensionList.forEach {
    try {
      call(it)
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      Logger.getInstance(javaClass).error("$it failed", e)
    }
  }

  private companion object {
    val EDITOR_FACTORY_LISTENERS = ExtensionPointName<DocumentListener>("com.intellij.editorFactoryDocumentListener")
    fun lineStarts(text: String) = intArrayOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
  }
}

class ReadOnlyModificationException(val document: Document, message: String?) : RuntimeException(message)

class Editor internal constructor(val document: Document, val project: Project?) {
  val caretModel = CaretModel()
  val selectionModel = SelectionModel()
  /**
   * A fixed 16, where the platform's value depends on the editor font.
   */
  val lineHeight = 16
  val contentComponent: JComponent by lazy { JPanel() }

  /** Offsets do not follow changes. */
  private fun clamp(offset: Int) = offset.coerceIn(0, document.textLength)

  inner class CaretModel {
    @Volatile var offset = 0
      get() = clamp(field)
      private set

    fun moveToOffset(offset: Int) { this.offset = offset }
  }

  /** No selection: the caret offset. */
  inner class SelectionModel {
    @Volatile private var range: Pair<Int, Int>? = null
    val selectionStart get() = clamp(range?.first ?: caretModel.offset)
    val selectionEnd get() = clamp(range?.second ?: caretModel.offset)

    fun setSelection(startOffset: Int, endOffset: Int) {
      range = minOf(startOffset, endOffset) to maxOf(startOffset, endOffset)
    }
  }
}

