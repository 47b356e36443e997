package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap

/** One running server: its process, its connection, the client serving it and the scope its work runs in. */
internal class ServerSession<T : LanguageServer>(
    override val project: Project,
    override val descriptor: LanguageServerDescriptor<T>,
    val server: T,
    val serverScope: CoroutineScope,
    val client: LanguageServerClient,
    val process: Process,
    private val clientCapabilities: ClientCapabilities,
    private val uriProvider: ClientUriProvider,
) : UserDataHolderBase(), LanguageServerConfiguration<T> {
    /** Partial-result channels by their token. */
    val channels = ConcurrentHashMap<Either<String, Int>, ChannelHolder<*>>()

    val suspendingServer = SuspendingLanguageServer(server)

    override val id: String get() = descriptor.id
    override val logger: Logger get() = descriptor.serverSupport.logger
    override val disposable: Disposable = Disposer.newDisposable()

    @Volatile
    override var serverInfo: ServerInfo? = null

    @Volatile
    override var positionEncoding: PositionEncoding = PositionEncoding.Utf16

    override fun uriFromClient(file: VirtualFile): DocumentUri = uriProvider.uriFromClient(file)

    override fun uriFromServer(uri: String): DocumentUri = uriProvider.uriFromServer(uri)

    override fun isSupported(file: VirtualFile?, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean =
        (clientFeature == null || clientCapabilities.contains(clientFeature)) &&
            (file == null || descriptor.isSupported(file)) &&
            client.serverCapabilities.isSupported(file, serverFeature)

    override suspend fun <R> sendRequestAsync(
        request: suspend SuspendingLanguageServer<out LanguageServer>.(SuspendingLanguageServer<out LanguageServer>) -> R,
    ): R? = request(suspendingServer, suspendingServer)

    override fun sendRequest(notification: (SuspendingLanguageServer<out LanguageServer>) -> Unit) {
        notification(suspendingServer)
    }
}
