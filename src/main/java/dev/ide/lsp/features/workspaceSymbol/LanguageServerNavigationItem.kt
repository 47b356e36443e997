/*
 * Feeds workspace symbols from language servers into the go-to-symbol popup.
 * LanguageServerSymbolContributor sends a workspace/symbol request to each capable server. It
 * gathers streamed partial results through a channel registered under a fresh work-done token,
 * plus the final answer, and wraps each symbol as a LanguageServerNavigationItem. navigate gets a
 * range through ResolveServerRange and opens an editor at its start under a modal progress.
 * doResolveServerLocation asks the server only when the symbol carries no full location.
 */
package dev.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.ItemPresentation
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import dev.ide.lsp.impl.ChannelHolder
import dev.ide.lsp.impl.ServerSession
import dev.ide.lsp.impl.closeChannel
import dev.ide.lsp.impl.findFile
import dev.ide.lsp.impl.openEditor
import dev.ide.lsp.impl.partialResult
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle.i18n
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal class LanguageServerNavigationItem(private val configuration: LanguageServerConfiguration<*>, val symbol: WorkspaceSymbol) :
    NavigationItem, ItemPresentation {
    override val name get() = symbol.name
    override val presentableText get() = name
    /**
     * Shows the container name, which may be null.
     */
    override val locationString get() = symbol.containerName
    override val presentation get() = this

    override fun canNavigate() = true
    override fun canNavigateToSource() = true

    override fun navigate(requestFocus: Boolean) {
        runWithModalProgressBlocking(configuration.project, i18n("workspaceSymbol.navigate", symbol.name)) {
            val range = ResolveServerRange(this@LanguageServerNavigationItem, symbol)()
            // Takes the URI from either location form; when no file is found, no editor opens.
            val file = configuration.findFile(symbol.location.left?.uri ?: symbol.location.right.uri) ?: return@runWithModalProgressBlocking
            withContext(Dispatchers.EDT) { configuration.openEditor(file, range.start, requestFocus) }
        }
    }

    suspend fun doResolveServerLocation(symbol: WorkspaceSymbol): Range {
        // A full Location already has its range, so no request is sent.
        symbol.location.left?.let { return it.range }
        val resolved = configuration.takeIf { it.isSupported(null, ServerFeatures.Workspace.symbolResolve, null) }
            ?.sendRequestAsync { ResolveWorkspaceSymbolLocation(symbol).invoke(it) }
        // When resolving is unsupported or gives no range, the symbol opens at the start of the
        // document.
        return resolved?.left?.range ?: Range(Position(0, 0), Position(0, 0))
    }
}

internal class LanguageServerSymbolContributor : ChooseByNameContributor {
    /**
     * An empty query asks for every symbol; distinct removes names repeated across symbols or
     * servers.
     */
    override fun getNames(project: Project, includeNonProjectItems: Boolean) = search(project, "").map { it.name }.distinct().toTypedArray()

    /**
     * Runs the search again with the pattern and keeps the exact name matches.
     */
    override fun getItemsByName(name: String, pattern: String, project: Project, includeNonProjectItems: Boolean): Array<NavigationItem> =
        search(project, pattern).filter { it.name == name }.toTypedArray()

    private fun search(project: Project, query: String) = runBlocking {
        LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.isSupported(null, ServerFeatures.Workspace.symbol, ClientFeatures.Workspace.symbol) }
            .flatMap { configuration ->
                configuration as ServerSession<*>
                // The token is a new work-done number, and registering the holder under it is how
                // partial results for this request reach its channel.
                val token = configuration.client.workDoneSequence.next()
                // unconfined: each batch reaches the channel before the answer closes it
                val holder = ChannelHolder(CoroutineScope(configuration.serverScope.coroutineContext + Dispatchers.Unconfined), WorkspaceSymbol::class.java)
                configuration.channels[token] = holder
                val params = WorkspaceSymbolParams(query).apply { partialResultToken = token }
                val symbols = mutableListOf<WorkspaceSymbol>()
                try {
                    partialResult({ configuration.sendRequestAsync { it.workspaceService.symbol(params) }?.let { symbols += it.symbols() } }, params, holder.channel())
                    closeChannel(holder)
                    // Closing and then draining collects the partial batches buffered before the
                    // final answer.
                    for (symbol in holder.channel()) symbols += symbol
                } finally {
                    // The registration is removed even when the request fails.
                    configuration.channels.remove(token)
                }
                symbols.map { LanguageServerNavigationItem(configuration, it) }
            }
    }

    /**
     * SymbolInformation becomes a WorkspaceSymbol with a full Location, so doResolveServerLocation
     * returns its range directly.
     */
    private fun Either<List<SymbolInformation>, List<WorkspaceSymbol>>.symbols() =
        right ?: left.map { WorkspaceSymbol(it.name, it.kind, Either.forLeft(it.location), it.containerName) }
}
