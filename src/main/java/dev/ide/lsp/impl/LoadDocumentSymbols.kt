/*
 * Passes one server configuration and document URI unchanged to
 * LanguageServerStructureViewModel.loadDocumentSymbols, so callers get a suspending internal entry
 * point.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSymbol.LanguageServerStructureViewModel

internal suspend fun loadDocumentSymbols(configuration: LanguageServerConfiguration<*>, uri: DocumentUri) {
  LanguageServerStructureViewModel.loadDocumentSymbols(configuration, uri)
}
