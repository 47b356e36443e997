package dev.j_a.ide.lsp.api.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** How the `character` of an LSP position counts: in UTF-16 code units, UTF-8 bytes or code points. */
enum class PositionEncoding(val id: String) {
    Utf16("utf-16"),
    Utf8("utf-8"),
    Utf32("utf-32");

    fun offsetToPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        val lineStart = document.getLineStartOffset(line)
        return Position(line, units(document.charsSequence.subSequence(lineStart, offset)))
    }

    fun positionToOffset(document: Document, position: Position): Int {
        if (position.line >= document.lineCount) return document.textLength
        val lineStart = document.getLineStartOffset(position.line)
        val lineText = document.charsSequence.subSequence(lineStart, document.getLineEndOffset(position.line))
        var index = 0
        var counted = 0
        while (index < lineText.length && counted < position.character) {
            val codePoint = Character.codePointAt(lineText, index)
            counted += unitsOf(codePoint)
            index += Character.charCount(codePoint)
        }
        return lineStart + index
    }

    private fun units(text: CharSequence): Int = text.codePoints().map { unitsOf(it) }.sum()

    private fun unitsOf(codePoint: Int): Int = when (this) {
        Utf16 -> Character.charCount(codePoint)
        Utf32 -> 1
        Utf8 -> when {
            codePoint < 0x80 -> 1
            codePoint < 0x800 -> 2
            codePoint < 0x10000 -> 3
            else -> 4
        }
    }

    companion object {
        /** The encoding the server chose, UTF-16 when it chose none (as LSP says). */
        @JvmStatic
        fun of(id: String?): PositionEncoding = entries.firstOrNull { it.id == id } ?: Utf16
    }
}

fun PositionEncoding.rangeToTextRange(document: Document, range: Range): TextRange =
    TextRange(positionToOffset(document, range.start), positionToOffset(document, range.end))

fun PositionEncoding.textRangeToRange(document: Document, textRange: TextRange): Range =
    Range(offsetToPosition(document, textRange.startOffset), offsetToPosition(document, textRange.endOffset))
