/*
 * Lists the semantic token type and modifier names that the LSP specification predefines; each
 * call builds a new list.
 */
package dev.j_a.ide.lsp.api.semanticTokens

object SemanticTokenTypes {
    @JvmStatic
    fun registeredNames() = listOf(
        "namespace", "type", "class", "enum", "interface", "struct", "typeParameter", "parameter", "variable",
        "property", "enumMember", "event", "function", "method", "macro", "keyword", "modifier", "comment",
        "string", "number", "regexp", "operator", "decorator",
    )
}

object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames() = listOf(
        "declaration", "definition", "readonly", "static", "deprecated", "abstract", "async", "modification", "documentation", "defaultLibrary",
    )
}
