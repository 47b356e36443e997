/*
 * Adapts an IDE-side client to lsp4j's LanguageClient interface. Server requests run their block
 * in the given coroutine scope and return a future that completes with the block's result.
 * Requests with no result complete with null, and notifications are launched in the scope without
 * a future. Telemetry, progress reports and trace logs are passed to the client directly on the
 * calling thread. A companion wrapper also passes incoming cancel notifications to a listener.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.api.IdeLanguageClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.messages.CancelParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.services.LanguageClient
import java.util.function.Function

interface CancellationListener {
    /**
     * The id is either a string or an integer, the two forms a JSON-RPC request id takes.
     */
    fun requestCancelled(either: Either<String, Int>)
}

internal class LanguageClientAdapter(private val client: IdeLanguageClient, private val scope: CoroutineScope) : LanguageClient {
    /**
     * The future completes with the block's result, or exceptionally if the block throws or the
     * scope is cancelled.
     */
    private fun <R> request(block: suspend () -> R) = scope.future { block() }
    /**
     * lsp4j expects a Void future for requests with no result, so Unit blocks complete with null.
     */
    private fun done(block: suspend () -> Unit) = request<Void?> { block(); null }
    // undispatched: notifications are handled in the order they arrive, up to their first suspension
    private fun notification(block: suspend () -> Unit) { scope.launch(start = CoroutineStart.UNDISPATCHED) { block() } }

    override fun applyEdit(params: ApplyWorkspaceEditParams) = request { client.applyEdit(params) }
    override fun registerCapability(params: RegistrationParams) = done { client.registerCapability(params) }
    override fun unregisterCapability(params: UnregistrationParams) = done { client.unregisterCapability(params) }
    override fun telemetryEvent(obj: Any?) = client.telemetryEvent(obj)
    override fun publishDiagnostics(params: PublishDiagnosticsParams) = notification { client.publishDiagnostics(params) }
    override fun showMessage(params: MessageParams) = notification { client.showMessage(params) }
    override fun showMessageRequest(params: ShowMessageRequestParams) = request { client.showMessageRequest(params) }
    override fun showDocument(params: ShowDocumentParams) = request { client.showDocument(params) }
    override fun logMessage(params: MessageParams) = notification { client.logMessage(params) }
    override fun workspaceFolders() = request { client.workspaceFolders() }
    /**
     * The server's workspace/configuration request maps to workspaceConfiguration.
     */
    override fun configuration(params: ConfigurationParams) = request { client.workspaceConfiguration(params) }
    override fun createProgress(params: WorkDoneProgressCreateParams) = done { client.createProgress(params) }
    override fun notifyProgress(params: ProgressParams) = client.notifyProgress(params)
    override fun logTrace(params: LogTraceParams) = client.logTrace(params)
    override fun refreshSemanticTokens() = done { client.refreshSemanticTokens() }
    override fun refreshCodeLenses() = done { client.refreshCodeLenses() }
    override fun refreshInlayHints() = done { client.refreshInlayHints() }
    override fun refreshInlineValues() = done { client.refreshInlineValues() }
    override fun refreshDiagnostics() = done { client.refreshDiagnostics() }

    companion object {
        /** Passes the server's `$/cancelRequest` to [listener]. */
        fun cancellationWrapper(listener: CancellationListener) = Function<MessageConsumer, MessageConsumer> { consumer ->
            if (consumer !is RemoteEndpoint) consumer else MessageConsumer { message ->
                if (message is NotificationMessage && message.method == "$/cancelRequest") (message.params as? CancelParams)?.rawId?.let {
                    // Numeric ids are narrowed to Int with toInt, and the listener runs before the
                    // endpoint itself handles the message.
                    listener.requestCancelled(if (it.isLeft) Either.forLeft(it.left) else Either.forRight(it.right.toInt()))
                }
                // Every message still reaches the wrapped consumer, cancel or not; params of
                // another type skip only the listener.
                consumer.consume(message)
            }
        }
    }
}
