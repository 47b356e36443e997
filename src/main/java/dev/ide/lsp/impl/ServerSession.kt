/*
 * Holds the state of one running language server and exposes it to features through
 * LanguageServerConfiguration. That state covers the project, descriptor, lsp4j proxy and its
 * suspending wrapper, the client, the process and the announced client capabilities. Requests go
 * straight to the suspending wrapper, and URIs are converted by a ClientUriProvider. Feature
 * checks combine the client capabilities, the descriptor's file filter and the client's server
 * capabilities. ChannelHolder decodes JSON arrays with lsp4j's Gson and feeds the values into an
 * unbounded channel. Mutable members are concurrent maps or volatile fields, so updates made on
 * one thread are seen on others.
 */
package dev.ide.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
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
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.net.URI
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

internal class ServerSession<T : LanguageServer>(
    override val project: Project, override val descriptor: LanguageServerDescriptor<T>, val server: T, val serverScope: CoroutineScope,
    val client: LanguageServerClient, val process: Process, private val clientCapabilities: ClientCapabilities,
) : UserDataHolderBase(), LanguageServerConfiguration<T> {
    /**
     * Channel holders keyed by a string-or-integer token, in a concurrent map so it can be shared
     * across threads without locking.
     */
    val channels = ConcurrentHashMap<Either<String, Int>, ChannelHolder<*>>()
    val documentVersions = ConcurrentHashMap<String, Int>()
    val suspendingServer = SuspendingLanguageServer(server)
    val uriProvider = ClientUriProvider()
    /**
     * Read through the descriptor on each access, so it always matches the descriptor's current
     * value.
     */
    override val id get() = descriptor.id
    override val logger get() = descriptor.serverSupport.logger
    override val disposable = Disposer.newDisposable()
    @Volatile override var serverInfo: ServerInfo? = null
    /**
     * Starts as UTF-16 and is volatile, so a later assignment is seen by readers on other threads.
     */
    @Volatile override var positionEncoding = PositionEncoding.Utf16

    override fun uriFromClient(file: VirtualFile) = uriProvider.uriFromClient(file)
    override fun uriFromServer(uri: String) = uriProvider.uriFromServer(uri)

    /**
     * A null clientFeature skips the client check and a null file skips the descriptor check, but
     * the server capability check runs in every case. The file is passed through so that
     * registrations scoped by a document selector can be matched.
     */
    override fun isSupported(file: VirtualFile?, serverFeature: ServerFeature, clientFeature: ClientFeature?) =
        (clientFeature == null || clientCapabilities.contains(clientFeature)) && (file == null || descriptor.isSupported(file)) &&
            client.serverCapabilities.isSupported(file, serverFeature)

    /**
     * The suspending server is passed both as receiver and as argument, so the lambda can call it
     * as this or as it.
     */
    override suspend fun <R> sendRequestAsync(request: suspend SuspendingLanguageServer<out LanguageServer>.(SuspendingLanguageServer<out LanguageServer>) -> R) =
        request(suspendingServer, suspendingServer)

    /**
     * Runs the lambda at once on the calling thread with the suspending server; nothing is
     * awaited.
     */
    override fun sendRequest(notification: (SuspendingLanguageServer<out LanguageServer>) -> Unit) = notification(suspendingServer)
}

/** The IDE's `file://` URL and the server's RFC 3986 URI of a file. */
internal class ClientUriProvider {
    fun uriFromClient(file: VirtualFile) = DocumentUri(file.url, file.toNioPath().toUri().toString())

    fun uriFromServer(uri: String) = DocumentUri(URI(uri).let { if (it.scheme == "file") "file://" + Paths.get(it).toString().replace('\\', '/') else uri }, uri)
}

/**
 * Gson of lsp4j's message handler, so lsp4j types such as Either decode the same way they do in
 * regular messages.
 */
internal val lsp4jGson: Gson = MessageJsonHandler(emptyMap()).gson

internal class ChannelHolder<T>(val scope: CoroutineScope, private val type: Class<T>) {
    /**
     * Unlimited capacity, so send never suspends while the channel is open.
     */
    private val channel = Channel<T>(Channel.UNLIMITED)

    fun channel() = channel

    /**
     * Each array element is decoded on its own. An element that fails to decode is logged and
     * skipped, and the rest are still sent. After close, send throws ClosedSendChannelException,
     * which is a RuntimeException, so it is logged the same way.
     */
    suspend fun update(messages: JsonArray, client: LanguageServerClient) {
        for (message in messages) {
            try {
                channel.send(lsp4jGson.fromJson(message, type))
            } catch (e: RuntimeException) {
                client.serverDescriptor.serverSupport.logger.warn("Cannot read partial result $message", e)
            }
        }
    }

    /**
     * Closing lets receivers drain the buffered values and then finish.
     */
    fun close() { channel.close() }
}

internal object CapabilityValueLists {
    @JvmField val symbolKinds: List<SymbolKind> = SymbolKind.entries
    @JvmField val symbolTags: List<SymbolTag> = SymbolTag.entries
    @JvmField val completionItemKinds: List<CompletionItemKind> = CompletionItemKind.entries
    @JvmField val diagnosticTags: List<DiagnosticTag> = DiagnosticTag.entries
}

/** With the LSP 3.18 fields that lsp4j lacks. */
internal class DiagnosticCapabilitiesBuilder : DiagnosticCapabilities() {
    /**
     * Nullable, so an unset field stays distinguishable from false.
     */
    var relatedInformation: Boolean? = null
    var codeDescriptionSupport: Boolean? = null
    var dataSupport: Boolean? = null
    var tagSupport: Either<Boolean, DiagnosticsTagSupport>? = null
}
