package dev.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag

/** Every value of the lsp4j enums that the client capabilities announce. */
internal object CapabilityValueLists {
    @JvmField
    val symbolKinds: List<SymbolKind> = SymbolKind.entries

    @JvmField
    val symbolTags: List<SymbolTag> = SymbolTag.entries

    @JvmField
    val completionItemKinds: List<CompletionItemKind> = CompletionItemKind.entries

    @JvmField
    val diagnosticTags: List<DiagnosticTag> = DiagnosticTag.entries
}
