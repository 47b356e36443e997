package dev.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.ChannelHolder
import dev.ide.lsp.impl.ServerSession
import dev.ide.lsp.impl.closeChannel
import dev.ide.lsp.impl.partialResult
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Go to Symbol through workspace/symbol, taking the partial results that servers send for the request's token. */
internal class LanguageServerSymbolContributor : ChooseByNameContributor {
    override fun getNames(project: Project, includeNonProjectItems: Boolean): Array<String> =
        search(project, "").map { it.name }.distinct().toTypedArray()

    override fun getItemsByName(name: String, pattern: String, project: Project, includeNonProjectItems: Boolean): Array<NavigationItem> =
        search(project, pattern).filter { it.name == name }.toTypedArray()

    private fun search(project: Project, query: String): List<LanguageServerNavigationItem> = runBlocking {
        LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.isSupported(null, ServerFeatures.Workspace.symbol, ClientFeatures.Workspace.symbol) }
            .flatMap { configuration ->
                configuration as ServerSession<*>
                val token = configuration.client.workDoneSequence.next()
                // unconfined, so that each batch reaches the channel before the request's answer closes it
                val holder = ChannelHolder(CoroutineScope(configuration.serverScope.coroutineContext + Dispatchers.Unconfined), gson, WorkspaceSymbol::class.java)
                configuration.channels[token] = holder
                val params = WorkspaceSymbolParams(query).apply { partialResultToken = token }
                val symbols = mutableListOf<WorkspaceSymbol>()
                try {
                    partialResult({ configuration.sendRequestAsync { server -> server.workspaceService.symbol(params) }?.let { symbols += it.symbols() } }, params, holder.channel())
                    closeChannel(holder)
                    for (symbol in holder.channel()) symbols += symbol
                } finally {
                    configuration.channels.remove(token)
                }
                symbols.map { LanguageServerNavigationItem(configuration, it) }
            }
    }

    private fun Either<List<org.eclipse.lsp4j.SymbolInformation>, List<WorkspaceSymbol>>.symbols(): List<WorkspaceSymbol> =
        if (isRight) right else left.map { WorkspaceSymbol(it.name, it.kind, Either.forLeft<Location, org.eclipse.lsp4j.WorkspaceSymbolLocation>(it.location), it.containerName) }

    private companion object {
        val gson = MessageJsonHandler(emptyMap()).gson
    }
}
