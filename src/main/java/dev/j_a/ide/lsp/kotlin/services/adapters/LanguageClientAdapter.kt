package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.api.IdeLanguageClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.CancelParams
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/** Serves lsp4j's [LanguageClient] from an [IdeLanguageClient], running its suspending handlers in [scope]. */
internal class LanguageClientAdapter(private val client: IdeLanguageClient, private val scope: CoroutineScope) : LanguageClient {
    private fun <R> request(block: suspend () -> R): CompletableFuture<R> = scope.future { block() }

    private fun notification(block: suspend () -> Unit) {
        scope.launch { block() }
    }

    override fun applyEdit(params: ApplyWorkspaceEditParams) = request { client.applyEdit(params) }
    override fun registerCapability(params: RegistrationParams) = request<Void?> { client.registerCapability(params); null }
    override fun unregisterCapability(params: UnregistrationParams) = request<Void?> { client.unregisterCapability(params); null }
    override fun telemetryEvent(obj: Any?) = client.telemetryEvent(obj)
    override fun publishDiagnostics(params: PublishDiagnosticsParams) = notification { client.publishDiagnostics(params) }
    override fun showMessage(params: MessageParams) = notification { client.showMessage(params) }
    override fun showMessageRequest(params: ShowMessageRequestParams) = request { client.showMessageRequest(params) }
    override fun showDocument(params: ShowDocumentParams) = request { client.showDocument(params) }
    override fun logMessage(params: MessageParams) = notification { client.logMessage(params) }
    override fun workspaceFolders() = request { client.workspaceFolders() }
    override fun configuration(params: ConfigurationParams) = request { client.workspaceConfiguration(params) }
    override fun createProgress(params: WorkDoneProgressCreateParams) = request<Void?> { client.createProgress(params); null }
    override fun notifyProgress(params: ProgressParams) = client.notifyProgress(params)
    override fun logTrace(params: LogTraceParams) = client.logTrace(params)
    override fun refreshSemanticTokens() = request<Void?> { client.refreshSemanticTokens(); null }
    override fun refreshCodeLenses() = request<Void?> { client.refreshCodeLenses(); null }
    override fun refreshInlayHints() = request<Void?> { client.refreshInlayHints(); null }
    override fun refreshInlineValues() = request<Void?> { client.refreshInlineValues(); null }
    override fun refreshDiagnostics() = request<Void?> { client.refreshDiagnostics(); null }

    companion object {
        /** Passes the server's `$/cancelRequest` notifications to [listener] before lsp4j handles them. */
        fun cancellationWrapper(listener: CancellationListener) = java.util.function.Function<MessageConsumer, MessageConsumer> { consumer ->
            if (consumer !is RemoteEndpoint) consumer else MessageConsumer { message ->
                val params = (message as? NotificationMessage)?.params
                if (message is NotificationMessage && message.method == "$/cancelRequest" && params is CancelParams) {
                    val id = params.rawId
                    listener.requestCancelled(if (id.isLeft) Either.forLeft(id.left) else Either.forRight(id.right.toInt()))
                }
                consumer.consume(message)
            }
        }
    }
}
