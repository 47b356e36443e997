// Stand-in: part of a small LSP server for the toy "demo" language, used by the tests and the example.
// This file is the language itself: one open document split into lines, words and declarations,
// and the conversion between string indices and LSP positions in the negotiated encoding.
package dev.demo.server

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import java.net.URI

const val WORD_PATTERN = "[A-Za-z_][A-Za-z0-9_]*"
val KEYWORDS = setOf("class", "fun", "calls", "begin", "end")

private val WORD = Regex("(?<![A-Za-z0-9_#])$WORD_PATTERN")
private val TODO = Regex("(?<![A-Za-z0-9_])TODO(?![A-Za-z0-9_])")
private val COLOR = Regex("#[0-9a-fA-F]{6}(?![A-Za-z0-9_])")

fun isIdentifier(text: String) = text.matches(Regex(WORD_PATTERN)) && text !in KEYWORDS

/** The last path segment of a document URI, e.g. `shapes.demo`. */
fun fileName(uri: String): String =
    runCatching { URI(uri).path?.substringAfterLast('/') }.getOrNull()?.takeIf { it.isNotEmpty() }
        ?: uri.substringAfterLast('/')

/** What `Position.character` counts: UTF-16 code units, UTF-8 bytes or code points. */
enum class PositionEncoding(val id: String) {
    UTF16("utf-16"), UTF8("utf-8"), UTF32("utf-32");

    private fun units(codePoint: Int) = when (this) {
        UTF16 -> Character.charCount(codePoint)
        UTF32 -> 1
        UTF8 -> when {
            codePoint < 0x80 -> 1
            codePoint < 0x800 -> 2
            codePoint < 0x10000 -> 3
            else -> 4
        }
    }

    /** The column, in this encoding's units, of the string [index] in [line]. */
    fun column(line: String, index: Int): Int {
        var column = 0
        var i = 0
        while (i < index.coerceAtMost(line.length)) {
            val codePoint = line.codePointAt(i)
            column += units(codePoint)
            i += Character.charCount(codePoint)
        }
        return column
    }

    /** The string index in [line] of [column] (clamped to the line). */
    fun index(line: String, column: Int): Int {
        var units = 0
        var i = 0
        while (i < line.length && units < column) {
            val codePoint = line.codePointAt(i)
            units += units(codePoint)
            i += Character.charCount(codePoint)
        }
        return i
    }

    companion object {
        fun of(id: String) = entries.firstOrNull { it.id == id }
    }
}

/** A run of text on one line; [start] and [end] are string indices into that line. */
data class Word(val text: String, val line: Int, val start: Int, val end: Int)

enum class Kind { CLASS, FUN, BLOCK }

/**
 * `class Name : A, B` (refs = supertypes), `fun name calls f, g` (refs = callees) or
 * `begin name` … `end name` (a block; [end] is the name in its end line).
 */
class Declaration(val kind: Kind, val name: Word, val refs: List<Word>, val parent: Declaration?) {
    val line get() = name.line
    var end: Word? = null
    var lastLine = name.line
}

class DemoDocument(val uri: String, val version: Int, val text: String, val encoding: PositionEncoding) {
    private val rawLines = text.split('\n')
    val lines = rawLines.map { it.removeSuffix("\r") }

    /** Every identifier-like word (keywords included, colours like `#abcdef` excluded). */
    val words: List<Word> = find(WORD)
    val todos: List<Word> get() = find(TODO)
    val colors: List<Word> get() = find(COLOR)
    val declarations: List<Declaration> = parse()

    private fun find(regex: Regex) = lines.flatMapIndexed { n, line ->
        regex.findAll(line).map { Word(it.value, n, it.range.first, it.range.last + 1) }.toList()
    }

    private fun parse(): List<Declaration> {
        val result = mutableListOf<Declaration>()
        val open = ArrayList<Declaration>()
        for ((n, lineWords) in words.groupBy { it.line }) {
            val head = lineWords.first()
            val name = lineWords.getOrNull(1)
            if (lines[n].substring(0, head.start).isNotBlank() || name == null || name.text in KEYWORDS) continue
            val rest = lineWords.drop(2)
            when (head.text) {
                "class" -> result += Declaration(Kind.CLASS, name, rest.filter { it.text !in KEYWORDS }, open.lastOrNull())
                "fun" -> {
                    val calls = rest.dropWhile { it.text != "calls" }.drop(1).filter { it.text !in KEYWORDS }
                    result += Declaration(Kind.FUN, name, calls, open.lastOrNull())
                }
                "begin" -> Declaration(Kind.BLOCK, name, emptyList(), open.lastOrNull()).also {
                    result += it
                    open += it
                }
                "end" -> {
                    val match = open.indexOfLast { it.name.text == name.text }
                    if (match < 0) continue
                    open[match].end = name
                    while (open.size > match) open.removeLast().lastLine = n
                }
            }
        }
        open.forEach { it.lastLine = lines.lastIndex }
        return result
    }

    fun position(line: Int, index: Int) = Position(line, encoding.column(lines[line], index))

    fun range(word: Word) = Range(position(word.line, word.start), position(word.line, word.end))

    /** Lines [first]..[last] from the start of the first to the end of the last. */
    fun lineRange(first: Int, last: Int = first) = Range(Position(first, 0), position(last, lines[last].length))

    /** The string index in its line of [position], or null when the line does not exist. */
    fun index(position: Position): Int? = lines.getOrNull(position.line)?.let { encoding.index(it, position.character) }

    /** The word touching [position], preferring the one that starts there over one ending there. */
    fun wordAt(position: Position): Word? {
        val index = index(position) ?: return null
        val candidates = words.filter { it.line == position.line && index in it.start..it.end }
        return candidates.lastOrNull()
    }

    /** The text of a one-line [range], or null for a range over several lines. */
    fun textIn(range: Range): String? {
        if (range.start.line != range.end.line) return null
        val line = lines.getOrNull(range.start.line) ?: return null
        val start = encoding.index(line, range.start.character)
        return line.substring(start, encoding.index(line, range.end.character).coerceAtLeast(start))
    }

    /** A copy with [newText] put in [range] (or as the whole text when [range] is null). */
    fun changed(range: Range?, newText: String, newVersion: Int): DemoDocument {
        if (range == null) return DemoDocument(uri, newVersion, newText, encoding)
        fun offset(p: Position) = rawLines.take(p.line).sumOf { it.length + 1 } + (index(p) ?: 0)
        val start = offset(range.start).coerceAtMost(text.length)
        val end = offset(range.end).coerceIn(start, text.length)
        return DemoDocument(uri, newVersion, text.replaceRange(start, end, newText), encoding)
    }

    /** The edit that adds [line] as a new last line. */
    fun appendLine(line: String): TextEdit {
        val last = lines.lastIndex
        val end = position(last, lines[last].length)
        val insert = when {
            text.isEmpty() -> line
            lines[last].isEmpty() -> "$line\n"
            else -> "\n$line"
        }
        return TextEdit(Range(end, end), insert)
    }
}
