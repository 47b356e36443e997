package dev.ide.lsp.features.workspaceSymbol

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Asks the server to resolve [symbol] via `workspaceSymbol/resolve` and returns
 * the location of the resolved symbol, or `null` if the server returned none.
 */
internal class ResolveWorkspaceSymbolLocation(private val symbol: WorkspaceSymbol) {

    suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): Either<Location, WorkspaceSymbolLocation>? {
        val workspaceSymbol = server.workspaceService.resolveWorkspaceSymbol(symbol)
        return workspaceSymbol?.location
    }
}
