/*
 * Converts between editor offsets and LSP positions, whose character counts use the negotiated
 * encoding's units: UTF-16 chars, UTF-8 bytes or UTF-32 code points.
 */
package dev.j_a.ide.lsp.api.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

enum class PositionEncoding(val id: String) {
    Utf16("utf-16"), Utf8("utf-8"), Utf32("utf-32");

    /**
     * Sums the unit width of each code point from the line start up to offset; for "aé" up to
     * offset 2 that is 3 in Utf8 and 2 in Utf16.
     */
    fun offsetToPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        return Position(line, document.charsSequence.subSequence(document.getLineStartOffset(line), offset).codePoints().map { units(it) }.sum())
    }

    fun positionToOffset(document: Document, position: Position): Int {
        // A line past the end clamps to the text end, and a character count past the line end
        // stops at the line end.
        if (position.line >= document.lineCount) return document.textLength
        var offset = document.getLineStartOffset(position.line)
        val end = document.getLineEndOffset(position.line)
        var counted = 0
        // A count that lands inside a code point moves past it, so Utf8 character 1 on a line
        // starting with "é" gives the offset after é.
        while (offset < end && counted < position.character) {
            val codePoint = Character.codePointAt(document.charsSequence, offset)
            counted += units(codePoint)
            offset += Character.charCount(codePoint)
        }
        return offset
    }

    private fun units(codePoint: Int) = when (this) {
        Utf16 -> Character.charCount(codePoint)
        Utf32 -> 1
        Utf8 -> Character.toString(codePoint).toByteArray().size
    }

    companion object {
        /**
         * Unknown or null ids fall back to Utf16.
         */
        @JvmStatic
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: Utf16
    }
}

fun PositionEncoding.rangeToTextRange(document: Document, range: Range) =
    TextRange(positionToOffset(document, range.start), positionToOffset(document, range.end))
