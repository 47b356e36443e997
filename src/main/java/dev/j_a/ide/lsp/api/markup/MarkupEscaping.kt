/*
 * Escapes the five HTML-special characters, ampersand first, so the entities it inserts are never
 * escaped again.
 */
package dev.j_a.ide.lsp.api.markup

object MarkupEscaping {
    @JvmStatic
    fun escapeForHtml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
