/*
 * Starts and stops language server processes for one project and keeps the running sessions by
 * descriptor id. processServers compares a list of handles with the running sessions. A handle
 * marked not running stops and removes its session. A running handle with no session starts the
 * process, connects an LSP4J launcher to its streams, runs the initialize handshake and publishes
 * a workspace-diagnostics refresh. Start failures become a logged warning and an error
 * notification rather than an exception. Disposing the manager passes every session to serverStop
 * as not running.
 */
package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle.i18n
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * running is the wanted state, not the current one.
 */
internal class ServerHandle<T : LanguageServer>(val descriptor: LanguageServerDescriptor<out T>, val running: Boolean)

internal class LanguageServerManager2(private val project: Project) : LanguageServerManager(), Disposable {
    private val sessions = ConcurrentHashMap<String, ServerSession<*>>()

    /**
     * Returns a copy, so later starts and stops do not change a list already handed out.
     */
    override fun serverConfigurations() = sessions.values.toList()

    suspend fun processServers(servers: List<ServerHandle<LanguageServer>>) {
        for (handle in servers) {
            val descriptor = handle.descriptor
            if (!handle.running) sessions.remove(descriptor.id)?.let { stop(it) }
            else if (!sessions.containsKey(descriptor.id)) try {
                val session = start(descriptor)
                sessions[descriptor.id] = session
                // Published after the session is stored, so DiagnosticsCollector.refresh can pull
                // workspace diagnostics for it straight away.
                LanguageServerRefreshListener.publishRefresh(project, session, EditorRefreshReason.WorkspaceDiagnostics, null)
            } catch (e: LanguageServerException) {
                descriptor.serverSupport.logger.warn(e.message, e)
                descriptor.clientCustomization.windowUserInterfaceSupport.getMessageGroup(LanguageServerMessageGroupType.ServerMessage)
                    .createNotification(i18n("client.startFailed.title", descriptor.id), e.message ?: "", NotificationType.ERROR).notify(project)
            }
        }
    }

    private suspend fun <T : LanguageServer> start(descriptor: LanguageServerDescriptor<T>): ServerSession<T> {
        val commandLine = descriptor.createCommandLine(project)
        val process = try {
            // The server's stderr goes to this process's stderr; stdin and stdout carry the
            // protocol.
            ProcessBuilder(commandLine).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        } catch (e: IOException) {
            throw LanguageServerException(i18n("client.startFailed.content", commandLine.joinToString(" "), e.message))
        }
        val capabilities = ClientCapabilitiesBuilder.createClientCapabilities()
        val client = LanguageServerClient(project, descriptor, IntWorkDoneSequence(), capabilities)
        // SupervisorJob keeps one failed child coroutine from cancelling the others in the
        // session.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val launcher = Launcher.createLauncher(
            LanguageClientAdapter(client, scope), descriptor.serverInterface, process.inputStream, process.outputStream, null,
            LanguageClientAdapter.cancellationWrapper(client),
        ).apply { startListening() }
        val session = ServerSession(project, descriptor, launcher.remoteProxy, scope, client, process, capabilities)
        // The client is set up before the initialize request goes out.
        client.initialize(session, lsp4jGson, session.uriProvider)
        try {
            val params = InitializeParams().apply {
                processId = ProcessHandle.current().pid().toInt()
                this.capabilities = capabilities
                workspaceFolders = descriptor.workspaceFolders.findWorkspaceFolders(project).mapNotNull { it.asWorkspaceFolder(session) }
                rootUri = workspaceFolders.firstOrNull()?.uri
            }
            val result = session.server.initialize(params).await()
            // Capabilities and the position encoding are set before configure and before
            // initialized is sent.
            client.serverCapabilities.capabilities = result.capabilities
            session.serverInfo = result.serverInfo
            session.positionEncoding = PositionEncoding.of(result.capabilities.positionEncoding)
            client.configure(session)
            session.server.initialized(InitializedParams())
        } catch (e: Exception) {
            // A failed handshake cancels the scope and kills the process, so no half-started
            // session is kept.
            scope.cancel()
            process.destroy()
            throw e as? LanguageServerException ?: LanguageServerException(e.message)
        }
        scope.launch { disposeOnCancel(AtomicReference(session.disposable)) }
        return session
    }

    /**
     * shutdown gets at most 5 seconds; exit is sent either way, and the process gets 5 more
     * seconds before it is destroyed.
     */
    private suspend fun stop(session: ServerSession<*>) {
        session.client.cancelRequests()
        withTimeoutOrNull(5_000) { session.server.shutdown().await() }
        session.server.exit()
        session.serverScope.cancel()
        if (!session.process.waitFor(5, TimeUnit.SECONDS)) session.process.destroy()
    }

    override fun dispose() = runBlocking { serverStop(sessions.values.map { ServerHandle<LanguageServer>(it.descriptor, running = false) }) }
}
