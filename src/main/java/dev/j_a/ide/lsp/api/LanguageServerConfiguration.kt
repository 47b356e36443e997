/*
 * Declares the public API of the LSP support. LanguageServerConfiguration is a feature's view of
 * one running server: identity, project, logger, position encoding, URI conversion, feature checks
 * and request sending. LanguageServerManager is the project service that lists these
 * configurations, and LanguageServerSupport is the extension point through which plugins
 * contribute descriptors. LanguageServerMessageBundle formats localized texts, and
 * IdeLanguageClient lists the calls a server makes to the IDE.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageServer
import java.text.MessageFormat
import java.util.ResourceBundle

/** A running language server, as features see it. */
interface LanguageServerConfiguration<T : LanguageServer> : UserDataHolder {
    val project: Project
    val descriptor: LanguageServerDescriptor<T>
    val id: String
    val logger: Logger
    val serverInfo: ServerInfo?
    val disposable: Disposable
    /**
     * Used to convert LSP positions to document offsets, as openEditor and the edit applier do.
     */
    val positionEncoding: PositionEncoding

    fun uriFromClient(file: VirtualFile): DocumentUri
    /**
     * Returns both the IDE and the server form of the URI; clientUri is the form the VFS looks up.
     */
    fun uriFromServer(uri: String): DocumentUri

    /**
     * Combines client, descriptor and server support for a feature; a null file or a null
     * clientFeature leaves that part unchecked.
     */
    fun isSupported(file: VirtualFile?, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean

    /** Server errors are rethrown. */
    suspend fun <R> sendRequestAsync(request: suspend SuspendingLanguageServer<out LanguageServer>.(SuspendingLanguageServer<out LanguageServer>) -> R): R?

    fun sendRequest(notification: (SuspendingLanguageServer<out LanguageServer>) -> Unit)
}

abstract class LanguageServerManager {
    abstract fun serverConfigurations(): List<LanguageServerConfiguration<*>>

    /**
     * Returns a new list of the configurations that match predicate, or an empty list if none
     * match.
     */
    fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean) = serverConfigurations().filter(predicate)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)
    }
}

abstract class LanguageServerSupport {
    /**
     * Named after the runtime subclass, so each support logs under its own category.
     */
    open val logger: Logger = Logger.getInstance(javaClass)
    abstract val descriptor: LanguageServerDescriptor<*>

    companion object {
        // Extension point through which plugins register supports; the startup activity registers
        // each one when a project opens.
        @JvmField val EP_NAME = ExtensionPointName.create<LanguageServerSupport>("dev.j_a.ide.lsp.serverSupport")
    }
}

object LanguageServerMessageBundle {
    private val bundle = ResourceBundle.getBundle("messages.LanguageServerBundle")

    @JvmStatic
    fun i18n(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}

/**
 * Methods the IDE side provides for calls that come from the server: document management,
 * capability registration, edits, diagnostics, window and workspace requests, progress, logs and
 * refreshes.
 */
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
