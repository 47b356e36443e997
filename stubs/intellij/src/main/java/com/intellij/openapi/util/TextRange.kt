// Stand-in for the IntelliJ Platform: a half-open range [startOffset, endOffset) of text.
package com.intellij.openapi.util

class TextRange(val startOffset: Int, val endOffset: Int) {
    init {
        require(startOffset in 0..endOffset) { "Invalid range [$startOffset, $endOffset)" }
    }

    val length: Int get() = endOffset - startOffset

    fun subSequence(chars: CharSequence): CharSequence = chars.subSequence(startOffset, endOffset)
    fun substring(text: String): String = text.substring(startOffset, endOffset)
    operator fun contains(offset: Int): Boolean = offset in startOffset until endOffset

    override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
    override fun hashCode() = 31 * startOffset + endOffset
    override fun toString() = "($startOffset,$endOffset)"

    companion object {
        @JvmStatic
        fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
    }
}
