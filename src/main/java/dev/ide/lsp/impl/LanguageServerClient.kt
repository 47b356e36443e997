/*
 * Connects a running language server to the IDE: it takes the requests and notifications the
 * server sends and turns them into IDE actions, message-bus events and protocol replies. The
 * object is built first, then given its server session through initialize and its configuration
 * through configure; handlers that need the configuration check for it and log or return a default
 * when it is missing. Work-done progress is tracked by a ProgressTracker, whose cancel callback
 * sends a cancel notification back to the server, while partial-result payloads go to per-token
 * channels held by the session. A thread-safe set records which document URIs the client currently
 * manages, and log texts are stored masked in the companion and decoded lazily with a cache.
 */
package dev.ide.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.ProgressTracker
import dev.j_a.ide.lsp.ServerCapabilitiesRegistry
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

/**
 * Serves both as the IDE-side LSP client and as the listener for request cancellations; the
 * expected lifecycle is constructor, then initialize, then configure, before server traffic
 * arrives.
 */
internal open class LanguageServerClient(
    val project: Project,
    private val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities
) : IdeLanguageClient, CancellationListener {
    /**
     * Assigned in initialize and read without a check by onServerMessage, so a partial-result
     * notification arriving before initialize throws UninitializedPropertyAccessException; the
     * tracker callback below checks first.
     */
    private lateinit var server: ServerSession<out LanguageServer>
    /**
     * Assigned in configure; applyEdit, publishDiagnostics, showMessage and showMessageRequest
     * test isInitialized, but manage, workspaceFolders and onConfigurationChanged read it directly
     * and throw if configure has not run.
     */
    private lateinit var configuration: LanguageServerConfiguration<*>

    /**
     * Rebuilt on every initialize call, so dynamic registrations made earlier are held only by the
     * replaced store.
     */
    private lateinit var capabilitiesStore: ServerCapabilitiesStore
    /**
     * Keys are the client-form URI strings, so two DocumentUri values with the same clientUri
     * count as one document; the copy-on-write set lets handlers on different threads read and add
     * without locking.
     */
    private val managedUris = CopyOnWriteArraySet<String>()
    /**
     * Invoked with a progress token when tracked work is cancelled on the IDE side; before
     * initialize there is no session to reach, so the cancel is logged and dropped, otherwise the
     * notification is launched in the server scope and the caller does not wait for it.
     */
    private val requestTracker = ProgressTracker(project) { token ->
        if (!this::server.isInitialized) {
            LOG.warn(decodeString(-12759, 4568) + token)
            return@ProgressTracker
        }
        server.serverScope.launch {
            configuration.sendRequest { server -> server.cancelProgress(WorkDoneProgressCancelParams(token)) }
        }
    }

    val serverDescriptor: LanguageServerDescriptor<*> get() = descriptor
    /**
     * Throws until initialize has created the store.
     */
    val serverCapabilities: ServerCapabilitiesStore get() = capabilitiesStore

    /**
     * Only logs an error when the server uses a client feature that was not advertised in
     * clientCapabilities; the calling handler still goes on and processes the message.
     */
    private fun checkClientFeature(feature: ClientFeature) {
        if (!clientCapabilities.contains(feature)) {
            LOG.error(decodeString(-12751, 2897) + feature)
        }
    }

    /**
     * The unchecked cast narrows the star-projected session to the field's declared type; nothing
     * here checks the server interface.
     */
    fun initialize(server: ServerSession<*>, gson: Gson, uriProvider: ClientUriProvider) {
        @Suppress("UNCHECKED_CAST")
        this.server = server as ServerSession<out LanguageServer>
        this.capabilitiesStore = ServerCapabilitiesRegistry(gson, uriProvider)
    }

    /**
     * The listener is bound to configuration.disposable, so it stops firing once that disposable
     * is disposed; calling configure twice registers a second listener.
     */
    fun configure(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
        val clientConfiguration = descriptor.clientConfiguration
        clientConfiguration.addConfigurationListener(configuration.disposable) {
            onConfigurationChanged(configuration, it)
        }
    }

    /**
     * Cancels every progress the tracker currently holds, with the call passed through
     * RunSafely.log.
     */
    fun cancelRequests() = RunSafely.log { requestTracker.cancelAll() }
    override fun isManaged(uri: DocumentUri): Boolean = managedUris.contains(uri.clientUri)
    /**
     * Needs configure to have run, because the file is converted to the client URI form through
     * the configuration; returns false when that URI was already managed.
     */
    override fun manage(file: VirtualFile): Boolean = managedUris.add(configuration.uriFromClient(file).clientUri)
    /**
     * Removing a URI that is not in the set, for example unmanaging the same document twice,
     * returns false and logs a warning instead of throwing.
     */
    override fun unmanage(uri: DocumentUri): Boolean {
        val removed = managedUris.remove(uri.clientUri)
        if (!removed) LOG.warn(decodeString(-12746, -30978) + uri)
        return removed
    }

    /**
     * The token may be a string or an integer, matching the two token forms LSP allows, and is
     * passed to the tracker unchanged.
     */
    override fun requestCancelled(either: Either<String, Int>) {
        LOG.debug(decodeString(-12744, -973) + either)
        requestTracker.cancel(either)
    }

    /**
     * Each registration is handed to the store on its own, in the order the server listed them.
     */
    override suspend fun registerCapability(params: RegistrationParams) {
        params.registrations.forEach { serverCapabilities.register(it) }
    }

    override suspend fun unregisterCapability(params: UnregistrationParams) {
        params.unregisterations.forEach { serverCapabilities.unregister(it) }
    }

    /**
     * Returns applied = false when configure has not run, since the edit is resolved against the
     * configuration; otherwise the edit is applied inside a write command named after the server's
     * label or a localized default, which makes it one undoable step.
     */
    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!this::configuration.isInitialized) {
            LOG.error(decodeString(-12748, -6067))
            return ApplyWorkspaceEditResponse(false)
        }

        val commandName = params.label ?: LanguageServerMessageBundle.i18n(decodeString(-12750, -24099))
        // Only WorkspaceEditException is caught and shown to the user; any other exception leaves
        // this method without a response or a refresh.
        val applied = try {
            writeCommandAction(project, commandName) { applyWorkspaceEdit(params) }
            true
        } catch (e: WorkspaceEditException) {
            WorkspaceEditApplier.showError(null, e)
            false
        }
        // The refresh runs on the EDT after both a successful and a failed edit, so editors
        // reflect whatever part of the edit may have landed.
        withContext(Dispatchers.EDT) { refreshOnWorkspaceEdit(this@LanguageServerClient) }
        return ApplyWorkspaceEditResponse(applied)
    }

    /**
     * Telemetry events from the server are accepted and ignored.
     */
    override fun telemetryEvent(obj: Any?) {
    }

    /**
     * Diagnostics that arrive before configure are dropped with an error log, since listeners
     * receive the configuration together with the params.
     */
    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (!this::configuration.isInitialized) {
            LOG.error(decodeString(-12741, 16471))
            return
        }

        project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC).run {
            // The finally block makes sure afterReceivedPushDiagnostics is published even when a
            // listener or the refresh throws, so subscribers always see the two calls as a pair;
            // the refresh is limited to the one document, converted from the server's URI form.
            try {
                receivedPushDiagnostics(configuration, params)
                refreshEditor(EditorRefreshReason.TextDocumentPushDiagnostics, configuration.uriFromServer(params.uri))
            } finally {
                afterReceivedPushDiagnostics(configuration, params)
            }
        }
    }

    /**
     * Every message is logged at debug level before the display decision, so suppressed messages
     * still leave a trace.
     */
    override suspend fun showMessage(params: MessageParams) {
        descriptor.serverSupport.logger.debug(
            decodeString(-12757, -15526) + params.type + decodeString(-12740, 6903) + params.message
        )
        val windowUserInterfaceSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        val messageType = windowUserInterfaceSupport.getMessageType(params)

        // The client customization decides how the message type is shown; a Suppressed result ends
        // the handler with nothing displayed.
        if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return
        // Falls back to a localized default name both when configure has not run and when the
        // server reported no name.
        val serverName = (if (this::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(-12745, -21836))
        withContext(Dispatchers.EDT) {
            showMessageTask(params, messageType, windowUserInterfaceSupport, serverName, this@LanguageServerClient)
        }
    }

    /**
     * In unit-test mode the reply is null, meaning no action was picked, so tests never block on a
     * modal dialog; otherwise the dialog runs on the EDT and its chosen item is sent back.
     */
    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        if (ApplicationManager.getApplication().isUnitTestMode) return null

        val serverName = (if (this::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(-12737, -30367))
        return withContext(Dispatchers.EDT) {
            showMessageRequestTask(params, this@LanguageServerClient, serverName)
        }
    }

    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult =
        withContext(Dispatchers.EDT) { showDocumentTask(params, this@LanguageServerClient) }

    /**
     * Folders that asWorkspaceFolder cannot convert are left out by mapNotNull, so the list can be
     * shorter than the folders found.
     */
    override suspend fun workspaceFolders(): List<WorkspaceFolder> = descriptor.workspaceFolders
        .findWorkspaceFolders(project).mapNotNull { it.asWorkspaceFolder(configuration) }

    /**
     * Produces one value per requested item in the same order, which is the pairing the protocol
     * response requires; null entries are kept in place.
     */
    override suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any?> {
        val clientConfiguration = descriptor.clientConfiguration
        return params.items.map { clientConfiguration.getConfigurationValue(it) }
    }

    /**
     * The token has to be created here before begin, report or end notifications for it reach the
     * tracker.
     */
    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        checkClientFeature(ClientFeatures.Window.workDoneProgressCreate)
        requestTracker.create(params.token)
    }

    /**
     * A Left value is work-done progress dispatched by its kind, with a missing cancellable flag
     * treated as false; a Right value is a partial-result payload sent on to the token's channel.
     */
    override fun notifyProgress(params: ProgressParams) {
        if (params.value.isLeft) {
            checkClientFeature(ClientFeatures.Window.workDoneProgressCreate)
            // A progress notification without a token fails here with IllegalArgumentException
            // instead of reaching the tracker.
            val token = requireNotNull(params.token) { decodeString(-12755, 727) }
            when (val progress = params.value.left) {
                is WorkDoneProgressBegin -> requestTracker.begin(token, progress.title, progress.message, progress.cancellable == true, progress.percentage)
                is WorkDoneProgressReport -> requestTracker.report(token, progress.message, progress.cancellable == true, progress.percentage)
                is WorkDoneProgressEnd -> requestTracker.end(token, progress.message)
            }
            return
        }

        // A value that is neither Left nor Right is ignored.
        if (!params.value.isRight) return
        val token = requireNotNull(params.token) { decodeString(-12742, 12178) }
        onServerMessage(token, params.value.right)
    }

    override suspend fun logMessage(params: MessageParams) {
        // Messages that arrive after the project is disposed are dropped rather than published on
        // the project's message bus.
        if (project.isDisposed) return
        project.messageBus.syncPublisher(LanguageServerLogMessageListener.TOPIC).logMessage(params)
    }

    override fun logTrace(params: LogTraceParams) {
        if (project.isDisposed) return
        project.messageBus.syncPublisher(LanguageServerLogMessageListener.TOPIC).logTraceMessage(params)
    }

    /**
     * Each server refresh request maps to one editor refresh reason and passes no URI.
     */
    override suspend fun refreshSemanticTokens() = refreshEditor(EditorRefreshReason.SemanticTokens)
    override suspend fun refreshCodeLenses() = refreshEditor(EditorRefreshReason.CodeLenses)
    override suspend fun refreshInlayHints() = refreshEditor(EditorRefreshReason.InlayHints)
    override suspend fun refreshInlineValues() = refreshEditor(EditorRefreshReason.InlayValues)
    override suspend fun refreshDiagnostics() = refreshEditor(EditorRefreshReason.WorkspaceDiagnostics)
    /**
     * The assert only runs when JVM assertions are enabled; without them, a call before configure
     * fails on the configuration read with UninitializedPropertyAccessException.
     */
    fun refreshEditor(reason: EditorRefreshReason, uri: DocumentUri? = null) {
        assert(this::configuration.isInitialized) { decodeString(-12754, 14000) }
        if (project.isDisposed) return
        LanguageServerRefreshListener.publishRefresh(project, configuration, reason, uri)
    }

    /**
     * Partial results are matched to a listener through the session's channel map; a token with no
     * channel is only logged at debug level, since nothing is waiting for those results.
     */
    private fun onServerMessage(token: Either<String, Int>, messages: Any?) {
        val messageChannel = server.channels[token]
        if (messageChannel == null) {
            if (LOG.isDebugEnabled) LOG.debug(decodeString(-12753, 8695) + token)
            return
        }
        // A null payload or an empty JSON array is taken as the end of the stream and closes the
        // channel.
        if (messages == null || (messages is JsonArray && messages.isEmpty)) {
            LOG.debug(decodeString(-12747, -24013) + token)
            messageChannel.scope.launch { messageChannel.close() }
            return
        }
        // The cast on the next line throws ClassCastException for a payload that is not a
        // JsonArray even when assertions are disabled.
        assert(messages is JsonArray) { decodeString(-12756, 24103) }
        messages as JsonArray

        // The update is launched in the channel's own scope, so this notification handler returns
        // without waiting for it.
        messageChannel.scope.launch { messageChannel.update(messages, this@LanguageServerClient) }
    }

    /**
     * Called only from inside the write command in applyEdit, which supplies the write access the
     * edit needs.
     */
    private fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams) {
        WorkspaceEditApplier.applyWorkspaceEdit(configuration, params.edit)
    }

    /**
     * Nothing is sent unless both the server and the client support didChangeConfiguration; the
     * check and the send use the stored configuration, and only the debug log uses the parameter.
     */
    private fun onConfigurationChanged(
        configuration: LanguageServerConfiguration<*>,
        changed: Any?
    ) {
        val clientFeature = ClientFeatures.Workspace.didChangeConfiguration
        val serverFeature = ServerFeatures.Workspace.didChangeConfiguration
        if (!this.configuration.isSupported(null, serverFeature, clientFeature)) return

        configuration.logger.debug(decodeString(-12743, -29478))
        // The changed value from the listener becomes the settings payload of the notification as
        // it is.
        this.configuration.sendRequest { server ->
            server.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(changed))
        }
    }

    internal companion object {
        // Masked string entries, unpacked once and decoded on first use
        private val encodedStrings: Array<String?> = unpackStrings()
        /**
         * One cache slot per masked entry; a slot is filled the first time its entry is decoded
         * and is read directly after that.
         */
        private val decodedStrings = arrayOfNulls<String>(23)

        /**
         * Declared after both string arrays on purpose: companion properties initialize in
         * declaration order, and decodeString reads those arrays, so moving this line above them
         * would hit null arrays.
         */
        private val LOG = Logger.getInstance(decodeString(-12739, -6822))

        /**
         * Only Error and Warning get their own icons; Info, Log and any other type use the
         * information icon.
         */
        fun MessageType.icon(): Icon = when (this) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }

        // Splits each block into length-prefixed entries and removes the per-character mask
        private fun unpackStrings(): Array<String?> {
            // Holds up to 23 entries; count keeps rising across blocks, so the two blocks together
            // must not yield more than 23 entries.
            val result = arrayOfNulls<String>(23)
            var count = 0
            for ((block, firstLength, key) in listOf(Triple("\u000d\u000b\u00dc\u00adV)*\u00fa\u00b0\u00f4\u0093\u0010\u0087\u0083j\u00c6\u001d/\u001d\u000eI\u00cc\u00b3\u00aa\u0000&W\u00a4\u00d3Bz\u00b8\u00adf\u0003r\u00b08\u0004}V\u00eb}e\u00e5\u0007z\u009a\u00e9\u00a2\u00c9\u009b\u00c0\u00b2\u0003\u0099\"\u00b1)G\u000a<\u001b!\u000b\u0098\u0088\u00cc\u0018\u00cd\u0098\u00a89M\u008d\u0008", 0x18, 76), Triple("\u00cf\u00c0g~\u00d5\u00e5b,\u00a9\u00aa\u00c7\u0008\u00a4%\u00ab9n\u00c1\u009c\u00fc1i\u009a\u00e5\u00a3\u001e%\u00bd,\u0016\u00a1\u00cb\u00ad\u00dd\u00eb9\u00f5A\u00a5\u009b=~\u00d4n<\u0089\u00d3+4I,\u00c1\u00ae\u001b\u0009\u00c7[;\u00f5\u00a5w\u00ef\u00e6\u0080\u0015\u00167\u00e6?\u00dc+b\u0090\u00a7\u0080\u00a2\u000d\u00f0\u00ce\u00e32\u00d4D\u00a8\u00fa\u0093\u00b7G\u00df\u00fbZ(-HTu>\u0090\u0010X\u0017\u00c2\u00d8\u00cf\u00ec{(\u009b\u00af\u0082&K\u00bc\u00a7\u00fe<\u0005\u00d3\u00deF\u00b4d\u00f0\u0097\u00ad{\u00b8\u001c\u00b6%\u0092\u00f0\u0019\u0082\u00e2\u00992\u00144\u009f\u0010_\u00e1\u0014\u0084Y\u00c1fT\u00a7\u00c1\u00cb\u00cd1Jgv\u0000\u0018\u0019)\u00c7p\u00ac\u000b\u00ec'\u00f1\u00d6\"\u00cd(\u00a1\u0006\u001b\u0009\u000d\u0006\u00d3\u00b3\u00eeuw4\u001b\u0087\u00fc\u00bev\u00d6\u008eM\u00b6`\u00dd\u0085I\u00f2\"\u0019\u00ea6\u000b\u00d5=wg'\u00b6m\u000c\u00e7\u00e6\u00a8\u00ddJ\u0089j\u00d4\u00e9\u00e0\u00e8\u00a9\u0010\u00c6!\u00b3Z\u00b14d\u00faPy\u0010e0\u00fcd\u0080\u00e9i_\u00ffg\u001aW\u00c7\u000fhxW\u00a7'\u0099\u00eb\$D\u0097\u00ab8\u00c4\u00eb\u00cb\u00fa\u00935\u0018;\u0013\u00d4\u00b5\u0095\u0090\u00d9D\u000e\u00e8\u0097\u009cP\u0080<\u0006\u00d6&\u00bd2\u0008\u0085x\u00ac\u00c9\u00d8L\u00fd\u00c3\u0097\u00ffS|\u00a2\u00d1l\u00cete\u00e1\u009dY~\u00ff<j\u00aan\u001a-\u00c4\u00a7\$\u0019\u00f8\u008b\u0000\u001c\u00a2\u00d0\u00b0OB\u00ec1\u00cfTFI\u00b15\u00f0\u00ebk\u0095%H~\u0012\u00a7\u0005_\u009c\u001c\u00c1_9\u0091\u00d5\u00f2\u00ef\u000a\u00f86Jn\u0000\u00a1F\u0004\u0082U\u001ec\u00c5\u00b0\u009b\u00a8\u00990g;*\u0019\u00da\u00033\u00a8\u00d3\u00bc\u008e\u00fc]\u00dca,\u00d6\u0017\u0093\u00a8\u0002\u00d2\u00ee\u0008y\u00d1\u00a4\u00fe\u0083#\u0091\u00eb5\u0089\u0000\$-\u00d7\u0080\u00ca\"\u008f\u00bb\u001bX.3<\u0095\u00ab\u00d9\u00d0\u00fc\u00c7\u00d8\u0015tC\u000ay\u00d1\u001e>F\u00a1\u00e08\u0086\u00e8\u008f\u0081\u00d1)\u00d2~\u0082\u00a5\u00e1Ci\u00f9\u00c59\u00f5r\u008e\u0018G\u00af\u0009\u0005\u00db\u009df\u00f0d\u00d4\u00fb< ogO\u000f\u00dcU\u00eeo\u00ed\u00bew\"\u0005\u00d6%\u0001\u00f7\u00b3t\u00f8\u00d8\u00a4h@\u00fc\u00926\u0001\u00ae\u00c4\u00f5?\u0014\u00bd\u00afi\u009e\u0010\u001c>\u00d1\u00ea\u00deb\u00c9U\u00ec\u00edn\u00d8\u00e3\u009a(\u0095b\u0089\u008fR\u00f4\u00d4\u00c9\u009a2\u0086?\u001f_]\u0084\u00cf\u0017\u00b8\u0007\u00a6D\u0004H\u00f3\u00ad\u0083M\u0080\u0015\u0009[2@\u00f3\u008e+\"\u001b\u00a8\u0016\u00f1_\u00f7\u0085\u00d9\u00c2&\u00c0l)\u00e6'\u001e8\u00ad\u0007\u00eal\u00a9\u0006\u0085\u00e0\u00007\u0016\u00ce\u000b\u00b7F\u0084\u00d5\u0016\u0012.)\u00cf\u00ef'\u0096\u00c0\u001b\u001e\u00bf\u00e8I\u00f9\u0017\u0090\u00a8D\u0089\u00e7\u00d9D\\\u0091?\u00cfr\u0013k7\u001e\u0001>\u00b5 \u0099\u00e5\u000bS\u008f\u008fc\u00e8\u0000\u0083\u00c4\u00f5", 0x2F, 59))) {
                var position = 0
                // The first entry's length comes from the triple; each later entry's length is the
                // character just before it in the block.
                var length = firstLength
                while (true) {
                    val chars = block.substring(position, position + length).toCharArray()
                    for (index in chars.indices) {
                        // The mask index starts again at 0 for every entry and cycles through
                        // seven slots; for example, at index 8 the slot is 8 % 7 = 1, whose mask
                        // is 20, so with key 76 each such character is XORed with 76 xor 20 = 88.
                        chars[index] = (chars[index].code xor (key xor characterMask(index % 7))).toChar()
                    }
                    result[count++] = String(chars).intern()
                    position += length
                    // Stops when the read position reaches the end of the block; otherwise the
                    // next character is read as a length and skipped, and a length of 0 yields an
                    // empty entry.
                    if (position >= block.length) break
                    length = block[position].code
                    position++
                }
            }
            return result
        }

        /**
         * Indexes 0 to 5 have explicit masks and every other slot falls to 13; callers only pass
         * index % 7, so that branch is reached only for slot 6.
         */
        private fun characterMask(slot: Int): Int = when (slot) {
            0 -> 53
            1 -> 20
            2 -> 120
            3 -> 15
            4 -> 45
            5 -> 5
            else -> 13
        }

        // Decodes an entry with two rolling keys derived from the seed, alternating per character
        private fun decodeString(id: Int, seed: Int): String {
            // The id is mapped to a slot with an XOR and a 16-bit mask; an id that maps outside
            // the 23 slots fails with ArrayIndexOutOfBoundsException.
            val index = (id xor 0xffffce3f.toInt()) and 0xffff
            decodedStrings[index]?.let { return it }
            // Throws NullPointerException if unpackStrings left the slot empty.
            val chars = encodedStrings[index]!!.toCharArray()
            // The first character is substituted before any decoding happens, so it sets the
            // offset that both keys depend on.
            val offset = substitution(chars[0].code and 0xff)
            // The low seed byte gives the even-position key and the next byte the odd-position
            // key, each reduced by the offset and wrapped into 0..255; for example, seed 0x1234
            // with offset 0x40 gives 0x34 - 0x40 = -12, wrapped to 244, and 0x12 - 0x40 = -46,
            // wrapped to 210.
            var evenKey = (seed and 0xff) - offset
            if (evenKey < 0) evenKey += 256
            var oddKey = ((seed and 0xffff) ushr 8) - offset
            if (oddKey < 0) oddKey += 256
            for (position in chars.indices) {
                if (position % 2 == 0) {
                    chars[position] = (chars[position].code xor evenKey).toChar()
                    // The key is rotated right by three bits within one byte and then XORed with
                    // the just-decoded character; for example, key 36 becomes 4 or 128 = 132, and
                    // after a decoded character of code 97 it becomes 132 xor 97 = 229.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                } else {
                    chars[position] = (chars[position].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                }
            }
            // Interned and cached, so later calls with the same id return the same instance
            // without decoding again.
            val decoded = String(chars).intern()
            decodedStrings[index] = decoded
            return decoded
        }

        /**
         * The caller masks the input to 0..255, so the else branch is reached only for 255.
         */
        private fun substitution(value: Int): Int = when (value) {
            0 -> 162
            1 -> 199
            2 -> 119
            3 -> 43
            4 -> 255
            5 -> 235
            6 -> 245
            7 -> 61
            8 -> 9
            9 -> 159
            10 -> 101
            11 -> 39
            12 -> 223
            13 -> 240
            14 -> 36
            15 -> 88
            16 -> 89
            17 -> 158
            18 -> 17
            19 -> 249
            20 -> 178
            21 -> 170
            22 -> 194
            23 -> 64
            24 -> 141
            25 -> 157
            26 -> 3
            27 -> 168
            28 -> 50
            29 -> 44
            30 -> 38
            31 -> 212
            32 -> 53
            33 -> 128
            34 -> 110
            35 -> 138
            36 -> 204
            37 -> 215
            38 -> 149
            39 -> 231
            40 -> 142
            41 -> 67
            42 -> 52
            43 -> 106
            44 -> 237
            45 -> 161
            46 -> 77
            47 -> 135
            48 -> 55
            49 -> 242
            50 -> 143
            51 -> 132
            52 -> 146
            53 -> 31
            54 -> 54
            55 -> 183
            56 -> 203
            57 -> 58
            58 -> 40
            59 -> 175
            60 -> 62
            61 -> 233
            62 -> 226
            63 -> 121
            64 -> 193
            65 -> 86
            66 -> 46
            67 -> 190
            68 -> 147
            69 -> 155
            70 -> 16
            71 -> 150
            72 -> 169
            73 -> 33
            74 -> 192
            75 -> 248
            76 -> 120
            77 -> 151
            78 -> 0
            79 -> 188
            80 -> 112
            81 -> 78
            82 -> 70
            83 -> 217
            84 -> 221
            85 -> 130
            86 -> 25
            87 -> 140
            88 -> 85
            89 -> 227
            90 -> 246
            91 -> 208
            92 -> 48
            93 -> 69
            94 -> 213
            95 -> 32
            96 -> 66
            97 -> 129
            98 -> 34
            99 -> 145
            100 -> 12
            101 -> 111
            102 -> 230
            103 -> 49
            104 -> 251
            105 -> 11
            106 -> 189
            107 -> 113
            108 -> 75
            109 -> 115
            110 -> 127
            111 -> 60
            112 -> 197
            113 -> 4
            114 -> 10
            115 -> 56
            116 -> 74
            117 -> 210
            118 -> 179
            119 -> 200
            120 -> 45
            121 -> 137
            122 -> 184
            123 -> 165
            124 -> 95
            125 -> 47
            126 -> 171
            127 -> 250
            128 -> 252
            129 -> 167
            130 -> 154
            131 -> 122
            132 -> 211
            133 -> 79
            134 -> 82
            135 -> 133
            136 -> 23
            137 -> 182
            138 -> 105
            139 -> 93
            140 -> 84
            141 -> 27
            142 -> 232
            143 -> 205
            144 -> 22
            145 -> 109
            146 -> 99
            147 -> 72
            148 -> 80
            149 -> 238
            150 -> 207
            151 -> 219
            152 -> 222
            153 -> 198
            154 -> 76
            155 -> 41
            156 -> 160
            157 -> 18
            158 -> 253
            159 -> 117
            160 -> 57
            161 -> 92
            162 -> 98
            163 -> 224
            164 -> 241
            165 -> 153
            166 -> 96
            167 -> 144
            168 -> 6
            169 -> 24
            170 -> 65
            171 -> 94
            172 -> 14
            173 -> 131
            174 -> 177
            175 -> 30
            176 -> 243
            177 -> 81
            178 -> 114
            179 -> 123
            180 -> 87
            181 -> 19
            182 -> 244
            183 -> 103
            184 -> 176
            185 -> 181
            186 -> 239
            187 -> 26
            188 -> 7
            189 -> 164
            190 -> 29
            191 -> 118
            192 -> 229
            193 -> 166
            194 -> 100
            195 -> 134
            196 -> 172
            197 -> 83
            198 -> 104
            199 -> 214
            200 -> 51
            201 -> 187
            202 -> 15
            203 -> 68
            204 -> 73
            205 -> 163
            206 -> 218
            207 -> 97
            208 -> 21
            209 -> 116
            210 -> 254
            211 -> 71
            212 -> 152
            213 -> 5
            214 -> 107
            215 -> 216
            216 -> 206
            217 -> 225
            218 -> 196
            219 -> 191
            220 -> 2
            221 -> 91
            222 -> 201
            223 -> 234
            224 -> 156
            225 -> 42
            226 -> 108
            227 -> 28
            228 -> 185
            229 -> 63
            230 -> 180
            231 -> 8
            232 -> 247
            233 -> 1
            234 -> 90
            235 -> 126
            236 -> 136
            237 -> 148
            238 -> 125
            239 -> 102
            240 -> 173
            241 -> 202
            242 -> 124
            243 -> 220
            244 -> 186
            245 -> 59
            246 -> 139
            247 -> 236
            248 -> 195
            249 -> 20
            250 -> 37
            251 -> 228
            252 -> 209
            253 -> 13
            254 -> 35
            else -> 174
        }
    }
}
