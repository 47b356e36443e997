// Stand-in: a small LSP server for the toy "demo" language, used by the tests and the example.
package dev.demo.server

import com.google.gson.*
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.*
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.*
import java.net.URI
import java.util.concurrent.*
import kotlin.math.roundToInt
import kotlin.system.exitProcess

fun main() {
    val server = DemoLanguageServer()
    val launcher = LSPLauncher.createServerLauncher(server, System.`in`, System.out)
    System.setOut(System.err) // stray prints must not corrupt the protocol stream
    server.connect(launcher.remoteProxy)
    runCatching { launcher.startListening().get() }
    exitProcess(0) // the client closed the stream without `exit`
}

fun <T> done(value: T): CompletableFuture<T> = CompletableFuture.completedFuture(value)

fun fileName(uri: String) = URI(uri).path.substringAfterLast('/')

operator fun Position.compareTo(other: Position) = compareValuesBy(this, other, { it.line }, { it.character })

const val SHOW_INFO = "demo.showInfo"
const val TOKEN = "demo-indexing-1"

class DemoLanguageServer : LanguageServer, LanguageClientAware, TextDocumentService, WorkspaceService {
    private lateinit var client: LanguageClient
    private val docs = ConcurrentSkipListMap<String, DemoDocument>() // sorted by URI
    private var encoding = "utf-16"
    private val gson = MessageJsonHandler(emptyMap()).gson
    private val progressCancelled = CompletableFuture<Boolean>()

    @Volatile
    private var todoSeverity = DiagnosticSeverity.Warning

    override fun connect(client: LanguageClient) {
        this.client = client
    }

    override fun getTextDocumentService() = this

    override fun getWorkspaceService() = this

    fun log(message: String) = client.logMessage(MessageParams(MessageType.Info, message))

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        val offered = params.capabilities.general?.positionEncodings.orEmpty()
        encoding = offered.firstOrNull { it in listOf("utf-16", "utf-8", "utf-32") } ?: "utf-16"
        val capabilities = ServerCapabilities().apply {
            positionEncoding = encoding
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
        CompletableFuture.runAsync {
            val registration = Registration("demo-config", "workspace/didChangeConfiguration")
            step { client.registerCapability(RegistrationParams(listOf(registration))).get() }
            step { if (readConfiguration()) docs.values.forEach(::publish) }
            step { log("workspace folders: " + client.workspaceFolders().get().joinToString(", ") { it.name ?: it.uri }) }
            step(::reportProgress)
            log("demo-language-server ready")
        }
    }

    // a step the client fails does not stop the next
    fun step(block: () -> Unit) = runCatching(block).onFailure(System.err::println)

    // ends after 2 seconds or when the client cancels
    fun reportProgress() {
        client.createProgress(WorkDoneProgressCreateParams(Either.forLeft(TOKEN))).get()
        progressCancelled.completeOnTimeout(false, 2, TimeUnit.SECONDS)
        progress(WorkDoneProgressBegin().apply { title = "Indexing"; cancellable = true; percentage = 0 })
        progress(WorkDoneProgressReport().apply { message = "Indexing ${docs.size} documents"; cancellable = true; percentage = 50 })
        val cancelled = progressCancelled.get()
        if (cancelled) log("progress cancelled: $TOKEN")
        progress(WorkDoneProgressEnd().apply { message = if (cancelled) "Cancelled" else "Indexed" })
    }

    fun progress(value: WorkDoneProgressNotification) =
        client.notifyProgress(ProgressParams(Either.forLeft(TOKEN), Either.forLeft(value)))

    override fun cancelProgress(params: WorkDoneProgressCancelParams) {
        if (params.token.left == TOKEN) progressCancelled.complete(true)
    }

    /**
     * Later requests are still answered; the LSP spec has them fail with InvalidRequest after
     * shutdown.
     */
    override fun shutdown(): CompletableFuture<Any?> = done(null)

    /**
     * Exits with 0 even without a prior shutdown; the LSP spec asks for 1 in that case.
     */
    override fun exit() = exitProcess(0)

    // answers whether the severity changed
    fun readConfiguration(): Boolean {
        val item = ConfigurationItem().apply { section = "demo" }
        val settings = client.configuration(ConfigurationParams(listOf(item))).get()[0] as? JsonObject
        val name = (settings?.get("todoSeverity") as? JsonPrimitive)?.asString
        val severity = DiagnosticSeverity.entries.firstOrNull { it.name.equals(name, true) } ?: DiagnosticSeverity.Warning
        return (severity != todoSeverity).also { todoSeverity = severity }
    }

    override fun didChangeConfiguration(params: DidChangeConfigurationParams) {
        CompletableFuture.runAsync {
            log("configuration changed: ${gson.toJson(params.settings)}")
            step { readConfiguration() }
            docs.values.forEach(::publish)
        }
    }

    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = Unit

    fun todoDiagnostics(doc: DemoDocument) = doc.todos.map { Diagnostic(it.range, "TODO found", todoSeverity, "demo") }

    fun resultId(doc: DemoDocument) = "${doc.uri}#${doc.version}:${todoSeverity.name.lowercase()}"

    fun publish(doc: DemoDocument) =
        client.publishDiagnostics(PublishDiagnosticsParams(doc.uri, todoDiagnostics(doc), doc.version))

    override fun diagnostic(params: WorkspaceDiagnosticParams): CompletableFuture<WorkspaceDiagnosticReport> {
        val previous = params.previousResultIds.associate { it.uri to it.value }
        return done(WorkspaceDiagnosticReport(docs.values.map { doc ->
            val id = resultId(doc)
            if (previous[doc.uri] == id) {
                WorkspaceDocumentDiagnosticReport(WorkspaceUnchangedDocumentDiagnosticReport(id, doc.uri, doc.version))
            } else {
                val full = WorkspaceFullDocumentDiagnosticReport(todoDiagnostics(doc), doc.uri, doc.version)
                WorkspaceDocumentDiagnosticReport(full.apply { resultId = id })
            }
        }))
    }

    fun update(uri: String, version: Int, text: String) =
        DemoDocument(uri, version, text, encoding).also { docs[uri] = it }.let(::publish)

    override fun didOpen(params: DidOpenTextDocumentParams) = params.textDocument.run { update(uri, version, text) }

    override fun didChange(params: DidChangeTextDocumentParams) =
        params.textDocument.run { update(uri, version, params.contentChanges.last().text) }

    override fun willSave(params: WillSaveTextDocumentParams) = log("willSave ${fileName(params.textDocument.uri)}")

    override fun didSave(params: DidSaveTextDocumentParams) = Unit

    override fun didClose(params: DidCloseTextDocumentParams) {
        docs.remove(params.textDocument.uri)
    }

    // per TODO a quick fix (edit left to resolve), plus one action running `demo.showInfo`
    override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command, CodeAction>>> {
        val uri = params.textDocument.uri
        val range = params.range
        val found = docs[uri]?.let(::todoDiagnostics).orEmpty()
            .filter { it.range.start <= range.end && range.start <= it.range.end }
        if (found.isEmpty()) return done(emptyList())
        fun action(title: String, diagnostics: List<Diagnostic>) =
            CodeAction(title).apply { kind = CodeActionKind.QuickFix; this.diagnostics = diagnostics }
        val fixes = found.map {
            action("Replace TODO with DONE", listOf(it)).apply { data = mapOf("uri" to uri, "range" to it.range) }
        }
        val info = action("Show demo info", found).apply { command = Command("Show demo info", SHOW_INFO, listOf(uri)) }
        return done((fixes + info).map { Either.forRight(it) })
    }

    override fun resolveCodeAction(action: CodeAction): CompletableFuture<CodeAction> {
        val data = action.data as? JsonObject ?: return done(action)
        val uri = data["uri"].asString
        val range = gson.fromJson(data["range"], Range::class.java)
        if (docs[uri]?.todos.orEmpty().any { it.range == range }) {
            action.edit = WorkspaceEdit(mapOf(uri to listOf(TextEdit(range, "DONE"))))
        }
        return done(action)
    }

    override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any?> {
        val doc = docs[(params.arguments[0] as JsonElement).asString] ?: return done(null)
        return CompletableFuture.supplyAsync { showInfo(doc) }
    }

    fun showInfo(doc: DemoDocument): Any? {
        val name = fileName(doc.uri)
        client.showMessage(MessageParams(MessageType.Info, "Demo info for $name"))
        val actions = listOf(MessageActionItem("Open"), MessageActionItem("Skip"))
        val request = ShowMessageRequestParams(actions).apply { type = MessageType.Info; message = "Open $name?" }
        client.showMessageRequest(request).get()
        val selection = doc.declarations.firstOrNull()?.name?.range
        client.showDocument(ShowDocumentParams(doc.uri).apply { takeFocus = true; this.selection = selection }).get()
        val edit = (docs[doc.uri] ?: doc).appendLine("fun info")
        client.applyEdit(ApplyWorkspaceEditParams(WorkspaceEdit(mapOf(doc.uri to listOf(edit))), "Insert info")).get()
        return null
    }

    fun wordAt(params: TextDocumentPositionParams) = docs[params.textDocument.uri]?.wordAt(params.position)

    fun identifierAt(params: TextDocumentPositionParams) = wordAt(params)?.takeIf { it.text !in KEYWORDS }

    override fun prepareRename(
        params: PrepareRenameParams,
    ): CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?> =
        done(identifierAt(params)?.let { Either3.forFirst(it.range) })

    override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit?> {
        val word = identifierAt(params) ?: return done(null)
        val newName = params.newName
        if (!newName.matches(Regex(WORD_PATTERN)) || newName in KEYWORDS) {
            val error = ResponseError(ResponseErrorCode.InvalidParams, "'$newName' is not a demo identifier", null)
            throw ResponseErrorException(error)
        }
        val changes = docs.values.associate { doc ->
            doc.uri to doc.words.filter { it.text == word.text }.map { TextEdit(it.range, newName) }
        }
        return done(WorkspaceEdit(changes.filterValues { it.isNotEmpty() }))
    }

    override fun linkedEditingRange(params: LinkedEditingRangeParams) = done(wordAt(params)?.let { word ->
        word.doc.declarations.firstOrNull { it.end != null && (it.name == word || it.end == word) }
    }?.let { LinkedEditingRanges(listOf(it.name.range, it.end!!.range), WORD_PATTERN) })

    override fun documentColor(params: DocumentColorParams) = done(docs[params.textDocument.uri]?.colors.orEmpty().map { word ->
        val (r, g, b) = (1..5 step 2).map { word.text.substring(it, it + 2).toInt(16) / 255.0 }
        ColorInformation(word.range, Color(r, g, b, 1.0))
    })

    override fun colorPresentation(params: ColorPresentationParams) = params.color.run { listOf(red, green, blue) }
        .joinToString("") { "%02x".format((it * 255).roundToInt().coerceIn(0, 255)) }
        .let { hex -> done(listOf("#$hex", "#${hex.uppercase()}").map { ColorPresentation(it, TextEdit(params.range, it)) }) }

    override fun documentSymbol(
        params: DocumentSymbolParams,
    ): CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> {
        val declarations = docs[params.textDocument.uri]?.declarations.orEmpty()
        fun symbol(decl: Declaration): DocumentSymbol = DocumentSymbol(
            decl.name.text, decl.kind, decl.doc.lineRange(decl.name.line, decl.lastLine), decl.name.range,
            null, declarations.filter { it.parent === decl }.map(::symbol),
        )
        return done(declarations.filter { it.parent == null }.map { Either.forRight(symbol(it)) })
    }

    // with a token: one partial result per document
    override fun symbol(
        params: WorkspaceSymbolParams,
    ): CompletableFuture<Either<List<SymbolInformation>, List<WorkspaceSymbol>>> {
        val query = params.query.lowercase()
        val perDocument = docs.values.map { doc ->
            doc.declarations.filter { query in it.name.text.lowercase() }.map {
                WorkspaceSymbol(it.name.text, it.kind, Either.forRight(WorkspaceSymbolLocation(doc.uri)), fileName(doc.uri))
            }
        }.filter { it.isNotEmpty() }
        val token = params.partialResultToken ?: return done(Either.forRight(perDocument.flatten()))
        perDocument.forEach { client.notifyProgress(ProgressParams(token, Either.forRight(it))) }
        return done(Either.forRight(emptyList()))
    }

    override fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol): CompletableFuture<WorkspaceSymbol> {
        val decl = symbol.location.right?.let { docs[it.uri] }?.declarations
            ?.firstOrNull { it.name.text == symbol.name && it.kind == symbol.kind }
        if (decl != null) symbol.location = Either.forLeft(Location(decl.doc.uri, decl.name.range))
        return done(symbol)
    }

    val declarations get() = docs.values.flatMap { it.declarations }

    // preferring one in the document [uri]
    fun find(name: String, kind: SymbolKind, uri: String): Declaration? {
        val found = declarations.filter { it.kind == kind && it.name.text == name }
        return found.firstOrNull { it.doc.uri == uri } ?: found.firstOrNull()
    }

    // the word must declare or reference a [kind]
    fun prepare(params: TextDocumentPositionParams, kind: SymbolKind): Declaration? {
        val word = wordAt(params) ?: return null
        val decl = word.doc.declarations.firstOrNull { it.name.line == word.line && it.kind == kind }
        return if (decl != null && (word == decl.name || word in decl.refs)) find(word.text, kind, word.doc.uri) else null
    }

    fun typeItem(d: Declaration) = d.run { TypeHierarchyItem(name.text, kind, doc.uri, doc.lineRange(name.line), name.range) }

    fun callItem(d: Declaration) = d.run { CallHierarchyItem(name.text, kind, doc.uri, doc.lineRange(name.line), name.range) }

    override fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams): CompletableFuture<List<TypeHierarchyItem>?> =
        done(prepare(params, SymbolKind.Class)?.let { listOf(typeItem(it)) })

    override fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams) = done(
        find(params.item.name, SymbolKind.Class, params.item.uri)?.let { type ->
            type.refs.map { it.text }.distinct().mapNotNull { find(it, SymbolKind.Class, type.doc.uri) }.map(::typeItem)
        }.orEmpty()
    )

    override fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams) = done(
        declarations.filter { d -> d.kind == SymbolKind.Class && d.refs.any { it.text == params.item.name } }.map(::typeItem)
    )

    override fun prepareCallHierarchy(params: CallHierarchyPrepareParams): CompletableFuture<List<CallHierarchyItem>?> =
        done(prepare(params, SymbolKind.Function)?.let { listOf(callItem(it)) })

    override fun callHierarchyIncomingCalls(params: CallHierarchyIncomingCallsParams) = done(declarations.mapNotNull { caller ->
        val ranges = caller.refs.filter { it.text == params.item.name }.map { it.range }
        if (caller.kind != SymbolKind.Function || ranges.isEmpty()) null else CallHierarchyIncomingCall(callItem(caller), ranges)
    })

    override fun callHierarchyOutgoingCalls(params: CallHierarchyOutgoingCallsParams) = done(
        find(params.item.name, SymbolKind.Function, params.item.uri)?.let { caller ->
            caller.refs.groupBy({ it.text }, { it.range }).mapNotNull { (name, ranges) ->
                find(name, SymbolKind.Function, caller.doc.uri)?.let { CallHierarchyOutgoingCall(callItem(it), ranges) }
            }
        }.orEmpty()
    )
}

// --- the demo language ---

const val WORD_PATTERN = "[A-Za-z_][A-Za-z0-9_]*"
val KEYWORDS = setOf("class", "fun", "calls", "begin", "end")

// [start] and [end] are string indices into the line
data class Word(val doc: DemoDocument, val text: String, val line: Int, val start: Int, val end: Int) {
    val range get() = Range(doc.position(line, start), doc.position(line, end))
}

// `class Name : A, B` (refs: supertypes), `fun name calls f, g` (refs: callees) or `begin name` … `end name`
class Declaration(val kind: SymbolKind, val name: Word, val refs: List<Word>, val parent: Declaration?) {
    val doc get() = name.doc
    var end: Word? = null
    var lastLine = name.line
}

class DemoDocument(val uri: String, val version: Int, text: String, val encoding: String) {
    val lines = text.lines()
    val words = find("(?<![\\w#])$WORD_PATTERN")
    val todos = find("(?<!\\w)TODO(?!\\w)")
    val colors = find("#[0-9a-fA-F]{6}(?!\\w)")
    val declarations = mutableListOf<Declaration>()

    init {
        val open = ArrayList<Declaration>()
        for ((n, line) in words.groupBy { it.line }) {
            val name = line.getOrNull(1)
            if (lines[n].substring(0, line[0].start).isNotBlank() || name == null || name.text in KEYWORDS) continue
            val rest = line.drop(2)
            fun add(kind: SymbolKind, refs: List<Word>) =
                Declaration(kind, name, refs.filter { it.text !in KEYWORDS }, open.lastOrNull()).also { declarations += it }
            when (line[0].text) {
                "class" -> add(SymbolKind.Class, rest)
                "fun" -> add(SymbolKind.Function, rest.dropWhile { it.text != "calls" })
                "begin" -> open += add(SymbolKind.Namespace, emptyList())
                "end" -> {
                    val match = open.indexOfLast { it.name.text == name.text }
                    if (match < 0) continue
                    open[match].end = name
                    while (open.size > match) open.removeLast().lastLine = n
                }
            }
        }
        open.forEach { it.lastLine = lines.lastIndex }
    }

    fun find(regex: String) = lines.flatMapIndexed { n, line ->
        Regex(regex).findAll(line).map { Word(this, it.value, n, it.range.first, it.range.last + 1) }.toList()
    }

    // in units of the negotiated encoding
    fun column(line: String, index: Int) = when (encoding) {
        "utf-8" -> line.substring(0, index).toByteArray().size
        "utf-32" -> line.codePointCount(0, index)
        else -> index
    }

    fun position(line: Int, index: Int) = Position(line, column(lines[line], index))

    fun lineRange(first: Int, last: Int = first) = Range(Position(first, 0), position(last, lines[last].length))

    // prefers a word starting at [position] to one ending there
    fun wordAt(position: Position): Word? {
        val line = lines[position.line]
        var i = 0
        while (i < line.length && column(line, i) < position.character) i += Character.charCount(line.codePointAt(i))
        return words.lastOrNull { it.line == position.line && i in it.start..it.end }
    }

    fun appendLine(line: String): TextEdit {
        val end = position(lines.lastIndex, lines.last().length)
        val text = if (lines.last().isNotEmpty()) "\n$line" else if (lines.size > 1) "$line\n" else line
        return TextEdit(Range(end, end), text)
    }
}
