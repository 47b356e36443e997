package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageServer
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Starts and stops the language servers of a project; stops them all when the project closes. */
internal class LanguageServerManager2(private val project: Project) : LanguageServerManager(), Disposable {
    private val sessions = ConcurrentHashMap<String, ServerSession<*>>()

    override fun serverConfigurations(): List<LanguageServerConfiguration<*>> = sessions.values.toList()

    /** Brings each server to the state of its handle; a server that fails to start is reported and skipped. */
    suspend fun processServers(servers: List<ServerHandle<LanguageServer>>) {
        for (handle in servers) {
            val descriptor = handle.descriptor
            if (!handle.running) {
                sessions.remove(descriptor.id)?.let { stop(it) }
            } else if (!sessions.containsKey(descriptor.id)) {
                try {
                    val session = start(descriptor)
                    sessions[descriptor.id] = session
                    LanguageServerRefreshListener.publishRefresh(project, session, EditorRefreshReason.WorkspaceDiagnostics, null)
                } catch (e: LanguageServerException) {
                    descriptor.serverSupport.logger.warn(e.message, e)
                    descriptor.clientCustomization.windowUserInterfaceSupport
                        .getMessageGroup(LanguageServerMessageGroupType.ServerMessage)
                        .createNotification(
                            LanguageServerMessageBundle.i18n("client.startFailed.title", descriptor.id),
                            e.message ?: "",
                            NotificationType.ERROR,
                        ).notify(project)
                }
            }
        }
    }

    private suspend fun <T : LanguageServer> start(descriptor: LanguageServerDescriptor<T>): ServerSession<T> {
        val commandLine = descriptor.createCommandLine(project)
        val process = try {
            ProcessBuilder(commandLine).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        } catch (e: IOException) {
            throw LanguageServerException(LanguageServerMessageBundle.i18n("client.startFailed.content", commandLine.joinToString(" "), e.message))
        }
        val capabilities = ClientCapabilitiesBuilder.createClientCapabilities()
        val client = LanguageServerClient(project, descriptor, IntWorkDoneSequence(), capabilities)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(descriptor.id))
        val uriProvider = ClientUriProvider()
        val launcher = Launcher.Builder<T>()
            .setLocalService(LanguageClientAdapter(client, scope))
            .setRemoteInterface(descriptor.serverInterface)
            .setInput(process.inputStream)
            .setOutput(process.outputStream)
            .wrapMessages(LanguageClientAdapter.cancellationWrapper(client))
            .create()
        launcher.startListening()
        val session = ServerSession(project, descriptor, launcher.remoteProxy, scope, client, process, capabilities, uriProvider)
        client.initialize(session, MessageJsonHandler(emptyMap()).gson, uriProvider)
        try {
            val params = InitializeParams().apply {
                processId = ProcessHandle.current().pid().toInt()
                clientInfo = ClientInfo("IntelliJ Platform")
                this.capabilities = capabilities
                workspaceFolders = descriptor.workspaceFolders.findWorkspaceFolders(project).mapNotNull { it.asWorkspaceFolder(session) }
                rootUri = workspaceFolders.firstOrNull()?.uri
            }
            val result = withTimeoutOrNull(INITIALIZE_TIMEOUT_MS) { session.server.initialize(params).await() }
                ?: throw LanguageServerException(LanguageServerMessageBundle.i18n("client.initializeTimeout", descriptor.id))
            client.serverCapabilities.capabilities = result.capabilities
            session.serverInfo = result.serverInfo
            session.positionEncoding = PositionEncoding.of(result.capabilities.positionEncoding)
            client.configure(session)
            session.server.initialized(InitializedParams())
        } catch (e: Exception) {
            scope.cancel()
            process.destroy()
            throw e as? LanguageServerException ?: LanguageServerException(e.message)
        }
        scope.launch { disposeOnCancel(AtomicReference(session.disposable)) }
        return session
    }

    private suspend fun stop(session: ServerSession<*>) {
        session.client.cancelRequests()
        withTimeoutOrNull(SHUTDOWN_TIMEOUT_MS) { session.server.shutdown().await() }
        session.server.exit()
        session.serverScope.cancel()
        if (!session.process.waitFor(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) session.process.destroy()
    }

    override fun dispose() {
        val handles = sessions.values.map { ServerHandle<LanguageServer>(it.descriptor, running = false) }
        runBlocking { serverStop(handles) }
    }

    companion object {
        private const val INITIALIZE_TIMEOUT_MS = 30_000L
        private const val SHUTDOWN_TIMEOUT_MS = 5_000L

        fun getInstance(project: Project): LanguageServerManager2 = LanguageServerManager.getInstance(project) as LanguageServerManager2
    }
}
