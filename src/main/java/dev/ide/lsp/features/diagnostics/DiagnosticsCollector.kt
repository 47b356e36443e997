/*
 * Turns server diagnostics into editor annotations in two halves. DiagnosticsCollector takes
 * pushed diagnostics, and pulls workspace diagnostics on a refresh. For each document it requests
 * code actions per diagnostic and stores everything in LanguageServerDiagnosticsAnnotatorCache
 * under the server and versioned document. A ticket from one shared counter is drawn per server
 * and URI, so when coroutines finish out of order only the most recently received batch is stored.
 * LanguageServerDiagnosticsAnnotator reads that cache for the file's current synced version and
 * turns each diagnostic into an annotation, with its matching code actions as fixes.
 */
package dev.ide.lsp.features.diagnostics

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.documentSynchronization.TextSync
import dev.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.codeAction.CodeActionRequestLambda
import dev.j_a.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.j_a.ide.lsp.PluginKey
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * codeActions holds the actions for all diagnostics of the document together; the annotator
 * matches them back to single diagnostics.
 */
internal data class DiagnosticsWithCodeActions(
    val documentIdentifier: VersionedTextDocumentIdentifier, val diagnostics: List<Diagnostic>, val codeActions: List<Either<Command, CodeAction?>>,
)

internal class DiagnosticsCollector : LanguageServerPushDiagnosticsListener, LanguageServerRefreshListener {
    /**
     * The ticket is drawn before the coroutine starts, so the order of arrival decides which batch
     * wins, not the order of completion.
     */
    override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
        val ticket = ticket(configuration, params.uri)
        (configuration as ServerSession<*>).serverScope.launch { store(configuration, params.uri, params.version, params.diagnostics, ticket) }
    }

    override fun refresh(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {
        // Reacts only to the WorkspaceDiagnostics reason, and only when the server supports
        // workspace diagnostics.
        if (reason != EditorRefreshReason.WorkspaceDiagnostics || !configuration.isSupported(null, ServerFeatures.Workspace.diagnostic, null)) return
        // Maps each URI to the last result id received. These ids are sent back as previous result
        // ids so the server can report unchanged documents without full content.
        val resultIds = configuration.getUserData(resultIdsKey) ?: ConcurrentHashMap<String, String>().also { configuration.putUserData(resultIdsKey, it) }
        (configuration as ServerSession<*>).serverScope.launch {
            val previous = resultIds.map { (uri, id) -> PreviousResultId(uri, id) }
            // Only full reports are stored, so unchanged reports keep what is already cached, and
            // a null response stores nothing. Each report's new result id is recorded before its
            // store runs.
            configuration.sendRequestAsync { WorkspaceDiagnosticLambda(previous)(it) }?.items.orEmpty().mapNotNull { it.workspaceFullDocumentDiagnosticReport }
                .map { report -> report.resultId?.let { resultIds[report.uri] = it }; report to ticket(configuration, report.uri) }
                .forEach { (report, ticket) -> store(configuration, report.uri, report.version, report.items, ticket) }
        }
    }

    private fun ticket(configuration: LanguageServerConfiguration<*>, uri: String) =
        sequence.incrementAndGet().also { latest[configuration.id + uri] = it }

    private suspend fun store(configuration: LanguageServerConfiguration<*>, uri: String, version: Int?, diagnostics: List<Diagnostic>, ticket: Long) {
        // A report without a version uses the last version synced to this server. When the
        // document has never been synced, nothing is stored.
        val identifier = VersionedTextDocumentIdentifier(uri, version ?: TextSync.version(configuration, uri) ?: return)
        // Sends one code-action request per diagnostic, one after another, each carrying just that
        // diagnostic as context. Null results become empty lists.
        val actions = diagnostics.flatMap {
            CodeActionRequestLambda(configuration, CodeActionParams(TextDocumentIdentifier(uri), it.range, CodeActionContext(listOf(it))))().orEmpty().filterNotNull()
        }
        // Checked after the requests because they suspend; a batch that arrived later has drawn a
        // newer ticket and will replace this one.
        if (latest[configuration.id + uri] == ticket) {
            LanguageServerDiagnosticsAnnotatorCache.update(configuration, DiagnosticsWithCodeActions(identifier, diagnostics, actions))
        }
    }

    private companion object {
        val sequence = AtomicLong()

        /** The latest diagnostics received for each server and document; an older one finishing later is not stored. */
        val latest = ConcurrentHashMap<String, Long>()
        /**
         * User-data key for the per-server result-id map.
         */
        val resultIdsKey = PluginKey.create<ConcurrentHashMap<String, String>>("workspaceDiagnosticResultIds")
    }
}

/**
 * doAnnotate passes its input through unchanged, so reading happens in collectInformation and
 * building the annotations in apply.
 */
internal class LanguageServerDiagnosticsAnnotator : ExternalAnnotator<LanguageServerDiagnosticsAnnotator.Info, LanguageServerDiagnosticsAnnotator.Info>() {
    class Info(val document: Document, val entries: List<Pair<LanguageServerConfiguration<*>, DiagnosticsWithCodeActions>>)

    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): Info? {
        /**
         * Files without a virtual file get no annotations.
         */
        val virtualFile = file.virtualFile ?: return null
        return Info(editor.document, LanguageServerManager.getInstance(file.project).serverConfigurations().mapNotNull { configuration ->
            val uri = configuration.uriFromClient(virtualFile).serverUri
            // Servers that have not synced the document are skipped. Only diagnostics stored for
            // the current version are found, so entries for an older version are not shown.
            val version = TextSync.version(configuration, uri) ?: return@mapNotNull null
            LanguageServerDiagnosticsAnnotatorCache[configuration, VersionedTextDocumentIdentifier(uri, version)]?.let { configuration to it }
        })
    }

    override fun doAnnotate(collectedInfo: Info) = collectedInfo

    override fun apply(file: PsiFile, annotationResult: Info, holder: AnnotationHolder) {
        for ((configuration, entry) in annotationResult.entries) for (diagnostic in entry.diagnostics) {
            // Converts with the server's position encoding against the document captured at
            // collect time.
            val range = configuration.positionEncoding.rangeToTextRange(annotationResult.document, diagnostic.range)
            // A plain Command has no right side, so it is attached to every diagnostic, and so is
            // a CodeAction with no diagnostics list. A CodeAction that lists diagnostics is
            // attached only where its list contains this one.
            entry.codeActions.filter { it.right?.diagnostics?.contains(diagnostic) != false }
                .fold(holder.newAnnotation(diagnostic.severity.toHighlightSeverity(), diagnostic.message).range(range)) { builder, action ->
                    builder.withFix(LanguageServerPlaceholderIntention(configuration.id, action))
                }.create()
        }
    }

    /**
     * A missing severity is shown as a warning.
     */
    private fun DiagnosticSeverity?.toHighlightSeverity() = when (this) {
        DiagnosticSeverity.Error -> HighlightSeverity.ERROR
        DiagnosticSeverity.Warning, null -> HighlightSeverity.WARNING
        DiagnosticSeverity.Information -> HighlightSeverity.WEAK_WARNING
        DiagnosticSeverity.Hint -> HighlightSeverity.INFORMATION
    }
}
