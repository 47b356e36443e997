package dev.j_a.ide.lsp.api.semanticTokens

/** The semantic token types of LSP 3.17. */
object SemanticTokenTypes {
    @JvmStatic
    fun registeredNames(): List<String> = listOf(
        "namespace", "type", "class", "enum", "interface", "struct", "typeParameter", "parameter", "variable",
        "property", "enumMember", "event", "function", "method", "macro", "keyword", "modifier", "comment",
        "string", "number", "regexp", "operator", "decorator",
    )
}
