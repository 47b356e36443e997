package dev.j_a.ide.lsp.api.features.codeAction

class LanguageServerActionAdapter
