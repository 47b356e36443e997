// Stand-in: part of a small LSP server for the toy "demo" language, used by the tests and the example.
// This file holds the server's state (open documents, position encoding, configuration), the
// lifecycle (initialize, the start-up conversation after `initialized`, shutdown, exit) and diagnostics.
package dev.demo.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionOptions
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticRegistrationOptions
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.ExecuteCommandOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.RenameOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressNotification
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceSymbolOptions
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageClientAware
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.exitProcess

fun <T> done(value: T): CompletableFuture<T> = CompletableFuture.completedFuture(value)

/** A declaration together with the open document it is in. */
data class Found(val doc: DemoDocument, val decl: Declaration)

class DemoLanguageServer : LanguageServer, LanguageClientAware {
    lateinit var client: LanguageClient
        private set
    val documents = ConcurrentHashMap<String, DemoDocument>()
    var encoding = PositionEncoding.UTF16
        private set

    @Volatile
    var todoSeverity = DiagnosticSeverity.Warning
        private set

    /** lsp4j's own Gson, so values put into JSON by hand look as they do on the wire. */
    val gson: Gson = MessageJsonHandler(emptyMap()).gson

    private val executor = Executors.newCachedThreadPool { Thread(it, "demo-server").apply { isDaemon = true } }
    private val progressTokens = AtomicInteger()
    private val runningProgress = ConcurrentHashMap<String, CompletableFuture<Boolean>>()
    private val textDocumentService = DemoTextDocumentService(this)
    private val workspaceService = DemoWorkspaceService(this)

    override fun connect(client: LanguageClient) {
        this.client = client
    }

    override fun getTextDocumentService() = textDocumentService

    override fun getWorkspaceService() = workspaceService

    /** Runs [block] off the message thread, so it may wait for the client's answers. */
    fun <T> async(block: () -> T): CompletableFuture<T> = CompletableFuture.supplyAsync(block, executor)

    fun log(message: String) = client.logMessage(MessageParams(MessageType.Info, message))

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        val offered = params.capabilities?.general?.positionEncodings.orEmpty()
        encoding = offered.firstNotNullOfOrNull { PositionEncoding.of(it) } ?: PositionEncoding.UTF16
        val capabilities = ServerCapabilities().apply {
            positionEncoding = encoding.id
            setTextDocumentSync(TextDocumentSyncOptions().apply {
                openClose = true
                change = TextDocumentSyncKind.Full
                willSave = true
                setSave(true)
            })
            setCodeActionProvider(CodeActionOptions(listOf(CodeActionKind.QuickFix)).apply { resolveProvider = true })
            executeCommandProvider = ExecuteCommandOptions(listOf(SHOW_INFO))
            setRenameProvider(RenameOptions(true))
            setLinkedEditingRangeProvider(true)
            setColorProvider(true)
            setTypeHierarchyProvider(true)
            setCallHierarchyProvider(true)
            setDocumentSymbolProvider(true)
            setWorkspaceSymbolProvider(WorkspaceSymbolOptions(true))
            diagnosticProvider = DiagnosticRegistrationOptions(false, true).apply { identifier = "demo" }
        }
        return done(InitializeResult(capabilities, ServerInfo("demo-language-server", "1.0")))
    }

    override fun initialized(params: InitializedParams?) {
        executor.execute {
            step("registerCapability") {
                val registration = Registration("demo-config", "workspace/didChangeConfiguration")
                client.registerCapability(RegistrationParams(listOf(registration))).get()
            }
            step("configuration") { if (readConfiguration()) republishDiagnostics() }
            step("workspaceFolders") {
                val folders = client.workspaceFolders().get().orEmpty()
                log("workspace folders: " + folders.joinToString(", ") { it.name ?: it.uri })
            }
            step("progress") { reportIndexing() }
            log("demo-language-server ready")
        }
    }

    private fun step(name: String, block: () -> Unit) = try {
        block()
    } catch (e: Exception) {
        System.err.println("demo-language-server: $name failed: $e")
    }

    /** Work-done progress with a token created for it: ends after 2 seconds or when the client cancels. */
    private fun reportIndexing() {
        val token = "demo-indexing-${progressTokens.incrementAndGet()}"
        client.createProgress(WorkDoneProgressCreateParams(Either.forLeft(token))).get()
        val cancelled = CompletableFuture<Boolean>().completeOnTimeout(false, 2, TimeUnit.SECONDS)
        runningProgress[token] = cancelled
        progress(token, WorkDoneProgressBegin().apply {
            title = "Indexing"
            cancellable = true
            percentage = 0
        })
        progress(token, WorkDoneProgressReport().apply {
            message = "Indexing ${documents.size} documents"
            percentage = 50
        })
        val wasCancelled = cancelled.get()
        runningProgress.remove(token)
        if (wasCancelled) log("progress cancelled: $token")
        progress(token, WorkDoneProgressEnd().apply { message = if (wasCancelled) "Cancelled" else "Indexed" })
    }

    private fun progress(token: String, value: WorkDoneProgressNotification) =
        client.notifyProgress(ProgressParams(Either.forLeft(token), Either.forLeft(value)))

    override fun cancelProgress(params: WorkDoneProgressCancelParams) {
        val token = params.token.map({ it }, { it.toString() })
        runningProgress[token]?.complete(true)
    }

    /** Asks the client for section `demo`; answers whether the TODO severity changed. */
    private fun readConfiguration(): Boolean {
        val item = ConfigurationItem().apply { section = "demo" }
        val answer = client.configuration(ConfigurationParams(listOf(item))).get()?.firstOrNull()
        val settings = answer as? JsonElement ?: gson.toJsonTree(answer)
        val name = (settings as? JsonObject)?.get("todoSeverity")?.takeIf { it.isJsonPrimitive }?.asString
        val severity = when (name?.lowercase()) {
            "error" -> DiagnosticSeverity.Error
            "information" -> DiagnosticSeverity.Information
            "hint" -> DiagnosticSeverity.Hint
            else -> DiagnosticSeverity.Warning
        }
        return (severity != todoSeverity).also { todoSeverity = severity }
    }

    fun configurationChanged(settings: Any?) {
        async {
            log("configuration changed: ${gson.toJson(settings)}")
            step("configuration") { readConfiguration() }
            republishDiagnostics()
        }
    }

    fun diagnostic(doc: DemoDocument, todo: Word) = Diagnostic(doc.range(todo), "TODO found", todoSeverity, "demo")

    fun diagnostics(doc: DemoDocument) = doc.todos.map { diagnostic(doc, it) }

    /** Identifies one state of a document's diagnostics for pull requests. */
    fun resultId(doc: DemoDocument) = "${doc.uri}#${doc.version}:${todoSeverity.name.lowercase()}"

    fun publishDiagnostics(doc: DemoDocument) =
        client.publishDiagnostics(PublishDiagnosticsParams(doc.uri, diagnostics(doc), doc.version))

    private fun republishDiagnostics() = sortedDocuments().forEach(::publishDiagnostics)

    fun sortedDocuments() = documents.values.sortedBy { it.uri }

    /** The declaration of [name] of [kind], in the document [preferUri] if it has one, else the first found. */
    fun findDeclaration(name: String, kind: Kind, preferUri: String?): Found? {
        val candidates = allDeclarations().filter { it.decl.kind == kind && it.decl.name.text == name }
        return candidates.firstOrNull { it.doc.uri == preferUri } ?: candidates.firstOrNull()
    }

    fun allDeclarations() = sortedDocuments().flatMap { doc -> doc.declarations.map { Found(doc, it) } }

    override fun shutdown(): CompletableFuture<Any?> = done(null)

    override fun exit() {
        exitProcess(0)
    }

    companion object {
        const val SHOW_INFO = "demo.showInfo"
    }
}
