package dev.j_a.ide.lsp.api.semanticTokens

/** The semantic token modifiers of LSP 3.17. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = listOf(
        "declaration", "definition", "readonly", "static", "deprecated", "abstract", "async", "modification",
        "documentation", "defaultLibrary",
    )
}
