package dev.j_a.ide.lsp.features.documentSymbol

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

internal class LanguageServerStructureViewModel {
    companion object {
        suspend fun loadDocumentSymbols(configuration: LanguageServerConfiguration<*>, uri: DocumentUri) {
            TODO("job 10")
        }
    }
}
