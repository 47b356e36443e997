// Stand-in for the IntelliJ Platform: a text buffer ('\n' line ends) whose changes are told to document listeners.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException

interface Document {
    val text: String
    val charsSequence: CharSequence
    val textLength: Int
    val lineCount: Int
    /** Grows with every change. */
    val modificationStamp: Long
    val isWritable: Boolean

    fun getLineNumber(offset: Int): Int
    fun getLineStartOffset(line: Int): Int
    /** The offset before the line's '\n'. */
    fun getLineEndOffset(line: Int): Int
    fun getText(range: TextRange): String
    fun setText(text: CharSequence)
    fun insertString(offset: Int, s: CharSequence)
    fun deleteString(startOffset: Int, endOffset: Int)
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
    fun setReadOnly(isReadOnly: Boolean)
    fun addDocumentListener(listener: DocumentListener)
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
}

/** [fileWritable] makes the document read-only while its file is not writable. */
internal class DocumentImpl(text: String, private val fileWritable: () -> Boolean = { true }) : Document {
    @Volatile private var chars = text
    @Volatile private var lineStarts: Pair<String, IntArray>? = null
    @Volatile private var stamp = STAMPS.incrementAndGet()
    @Volatile private var readOnly = false
    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    override val text: String get() = chars
    override val charsSequence: CharSequence get() = chars
    override val textLength: Int get() = chars.length
    override val lineCount: Int get() = starts().size
    override val modificationStamp: Long get() = stamp
    override val isWritable: Boolean get() = !readOnly && fileWritable()

    override fun getLineNumber(offset: Int): Int {
        require(offset in 0..textLength) { "Offset $offset out of [0, $textLength]" }
        val index = starts().binarySearch(offset)
        return if (index >= 0) index else -index - 2
    }

    override fun getLineStartOffset(line: Int): Int = starts()[line]
    override fun getLineEndOffset(line: Int): Int {
        val starts = starts()
        require(line in starts.indices) { "Line $line out of [0, ${starts.size})" }
        return if (line + 1 < starts.size) starts[line + 1] - 1 else textLength
    }
    override fun getText(range: TextRange): String = range.substring(chars)
    override fun setText(text: CharSequence) = replaceString(0, textLength, text)
    override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) = synchronized(this) {
        if (!isWritable) throw ReadOnlyModificationException(this, "Cannot modify a read-only document")
        val old = chars
        require(startOffset in 0..endOffset && endOffset <= old.length) { "Invalid range [$startOffset, $endOffset) for length ${old.length}" }
        val event = DocumentEvent(this, startOffset, old.substring(startOffset, endOffset), s.toString())
        fire { it.beforeDocumentChange(event) }
        chars = old.substring(0, startOffset) + s + old.substring(endOffset)
        stamp = STAMPS.incrementAndGet()
        fire { it.documentChanged(event) }
    }

    override fun setReadOnly(isReadOnly: Boolean) {
        readOnly = isReadOnly
    }

    override fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }

    override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners += listener
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    private fun fire(call: (DocumentListener) -> Unit) {
        for (listener in listeners + EDITOR_FACTORY_LISTENERS.extensionList) {
            try {
                call(listener)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                LOG.error("Document listener $listener failed", e)
            }
        }
    }

    private fun starts(): IntArray {
        val text = chars
        lineStarts?.let { (cachedText, starts) -> if (cachedText === text) return starts }
        val starts = (listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }).toIntArray()
        lineStarts = text to starts
        return starts
    }

    private companion object {
        val LOG = Logger.getInstance(Document::class.java)
        val STAMPS = AtomicLong()
        val EDITOR_FACTORY_LISTENERS = ExtensionPointName<DocumentListener>("com.intellij.editorFactoryDocumentListener")
    }
}
