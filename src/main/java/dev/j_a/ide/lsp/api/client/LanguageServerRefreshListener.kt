/*
 * Message-bus topics that let IDE components react to language server events: refresh requests
 * with a reason and an optional document URI, and push diagnostics before and after they are
 * received.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.PublishDiagnosticsParams

interface LanguageServerRefreshListener {
    enum class EditorRefreshReason {
        SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics, TextDocumentPushDiagnostics, WorkspaceEdit
    }

    fun refresh(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?)

    companion object {
        @JvmField val TOPIC = Topic.create("language server refresh", LanguageServerRefreshListener::class.java)

        @JvmStatic
        fun publishRefresh(project: Project, configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) =
            project.messageBus.syncPublisher(TOPIC).refresh(configuration, reason, uri)
    }
}

interface LanguageServerPushDiagnosticsListener {
    /**
     * Both methods are empty by default, so a listener overrides only the phase it needs.
     */
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}
    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    companion object {
        @JvmField val TOPIC = Topic.create("language server push diagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}
