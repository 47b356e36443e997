package dev.ide.lsp.features.diagnostics

import dev.ide.lsp.features.documentSynchronization.TextSync
import dev.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.PluginKey
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.codeAction.CodeActionRequestLambda
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.PreviousResultId
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import java.util.concurrent.ConcurrentHashMap

/**
 * Stores the diagnostics of each document version with their code actions in [LanguageServerDiagnosticsAnnotatorCache]:
 * those the server pushes, and those pulled with workspace/diagnostic when the server asks for a refresh.
 */
internal class DiagnosticsCollector : LanguageServerPushDiagnosticsListener, LanguageServerRefreshListener {
    override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
        (configuration as ServerSession<*>).serverScope.launch {
            store(configuration, params.uri, params.version, params.diagnostics)
        }
    }

    override fun refresh(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {
        if (reason != EditorRefreshReason.WorkspaceDiagnostics) return
        if (!configuration.isSupported(null, ServerFeatures.Workspace.diagnostic, null)) return
        val resultIds = configuration.getUserData(resultIdsKey) ?: ConcurrentHashMap<String, String>().also { configuration.putUserData(resultIdsKey, it) }
        (configuration as ServerSession<*>).serverScope.launch {
            val previous = resultIds.map { (uri, id) -> PreviousResultId(uri, id) }
            val report = configuration.sendRequestAsync { WorkspaceDiagnosticLambda(previous)(it) } ?: return@launch
            for (item in report.items) {
                val full = item.workspaceFullDocumentDiagnosticReport ?: continue
                full.resultId?.let { resultIds[full.uri] = it }
                store(configuration, full.uri, full.version, full.items)
            }
        }
    }

    private suspend fun store(configuration: LanguageServerConfiguration<*>, uri: String, version: Int?, diagnostics: List<Diagnostic>) {
        val identifier = VersionedTextDocumentIdentifier(uri, version ?: TextSync.version(configuration, uri) ?: return)
        val actions = diagnostics.flatMap { diagnostic ->
            val params = CodeActionParams(TextDocumentIdentifier(uri), diagnostic.range, CodeActionContext(listOf(diagnostic)))
            CodeActionRequestLambda(configuration, params)().orEmpty().filterNotNull()
        }
        LanguageServerDiagnosticsAnnotatorCache.update(configuration, DiagnosticsWithCodeActions(identifier, diagnostics, actions))
    }

    private companion object {
        val resultIdsKey = PluginKey.create<ConcurrentHashMap<String, String>>("workspaceDiagnosticResultIds")
    }
}
