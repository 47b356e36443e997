package dev.j_a.ide.lsp.api.markup

object MarkupEscaping {
    @JvmStatic
    fun escapeForHtml(text: String): String = buildString(text.length) {
        for (c in text) {
            when (c) {
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '&' -> append("&amp;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }
}
