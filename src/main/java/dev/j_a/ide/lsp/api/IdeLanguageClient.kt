package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.*

/** The client side of LSP as the IDE serves it: lsp4j's client requests as suspending functions, and the documents it manages. */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    fun isManaged(uri: DocumentUri): Boolean
    fun manage(file: VirtualFile): Boolean
    fun unmanage(uri: DocumentUri): Boolean

    suspend fun registerCapability(params: RegistrationParams)
    suspend fun unregisterCapability(params: UnregistrationParams)
    suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    fun telemetryEvent(obj: Any?)
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(params: MessageParams)
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun workspaceFolders(): List<WorkspaceFolder>
    /** workspace/configuration (named apart from the clients' own `configuration` properties). */
    suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any?>
    suspend fun createProgress(params: WorkDoneProgressCreateParams)
    fun notifyProgress(params: ProgressParams)
    suspend fun logMessage(params: MessageParams)
    fun logTrace(params: LogTraceParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlineValues()
    suspend fun refreshDiagnostics()
}
