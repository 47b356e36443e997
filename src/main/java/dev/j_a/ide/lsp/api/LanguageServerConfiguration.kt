package dev.j_a.ide.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/** One running language server of a project, as features see it. */
interface LanguageServerConfiguration<T : LanguageServer> : UserDataHolder {
    val project: Project
    val descriptor: LanguageServerDescriptor<T>
    val id: String
    val logger: Logger
    val serverInfo: ServerInfo?

    /** Disposed when the server stops. */
    val disposable: Disposable
    val positionEncoding: PositionEncoding

    fun uriFromClient(file: VirtualFile): DocumentUri

    fun uriFromServer(uri: String): DocumentUri

    /** Whether the server offers [serverFeature] (for [file], when given) and the client announced [clientFeature]. */
    fun isSupported(file: VirtualFile?, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean

    /** Sends a request and waits for its answer; server errors are rethrown. */
    suspend fun <R> sendRequestAsync(
        request: suspend SuspendingLanguageServer<out LanguageServer>.(SuspendingLanguageServer<out LanguageServer>) -> R,
    ): R?

    /** Sends notifications in the server's scope, without waiting. */
    fun sendRequest(notification: (SuspendingLanguageServer<out LanguageServer>) -> Unit)
}
