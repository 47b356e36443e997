/*
 * Pairs a navigation item with a workspace symbol so that the symbol's range can be fetched later
 * through a suspending call.
 */
package dev.ide.lsp.features.workspaceSymbol

import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.WorkspaceSymbol

internal class ResolveServerRange(
    private val item: LanguageServerNavigationItem,
    private val symbol: WorkspaceSymbol,
) {

    /**
     * The operator form lets callers write resolver() to get the range from the item.
     */
    suspend operator fun invoke(): Range = item.doResolveServerLocation(symbol)
}
