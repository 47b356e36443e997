package dev.ide.lsp.features.workspaceSymbol

import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.WorkspaceSymbol

internal class LanguageServerNavigationItem {
    suspend fun doResolveServerLocation(symbol: WorkspaceSymbol): Range = TODO("job 9")
}
