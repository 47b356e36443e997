// Stand-in: part of a small LSP server for the toy "demo" language, used by the tests and the example.
// This file answers the textDocument/* messages: synchronisation, code actions, rename, linked
// editing, colours, document symbols, type and call hierarchy and pulled diagnostics.
package dev.demo.server

import com.google.gson.JsonObject
import org.eclipse.lsp4j.CallHierarchyIncomingCall
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.CallHierarchyOutgoingCall
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Color
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.ColorPresentation
import org.eclipse.lsp4j.ColorPresentationParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RelatedFullDocumentDiagnosticReport
import org.eclipse.lsp4j.RelatedUnchangedDocumentDiagnosticReport
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.TypeHierarchySubtypesParams
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.services.TextDocumentService
import java.util.concurrent.CompletableFuture
import kotlin.math.roundToInt

fun symbolKind(kind: Kind) = when (kind) {
    Kind.CLASS -> SymbolKind.Class
    Kind.FUN -> SymbolKind.Function
    Kind.BLOCK -> SymbolKind.Namespace
}

fun invalidParams(message: String) = ResponseErrorException(ResponseError(ResponseErrorCode.InvalidParams, message, null))

private operator fun Position.compareTo(other: Position) = compareValuesBy(this, other, { it.line }, { it.character })

private fun Range.overlaps(other: Range) = start <= other.end && other.start <= end

class DemoTextDocumentService(private val server: DemoLanguageServer) : TextDocumentService {
    private fun doc(uri: String) = server.documents[uri]

    // --- synchronisation ---

    override fun didOpen(params: DidOpenTextDocumentParams) {
        val item = params.textDocument
        update(DemoDocument(item.uri, item.version, item.text, server.encoding))
    }

    override fun didChange(params: DidChangeTextDocumentParams) {
        val old = doc(params.textDocument.uri) ?: return
        val version = params.textDocument.version
        update(params.contentChanges.fold(old) { doc, change -> doc.changed(change.range, change.text, version) })
    }

    private fun update(doc: DemoDocument) {
        server.documents[doc.uri] = doc
        server.publishDiagnostics(doc)
    }

    override fun willSave(params: WillSaveTextDocumentParams) = server.log("willSave ${fileName(params.textDocument.uri)}")

    override fun didSave(params: DidSaveTextDocumentParams) {
        val doc = doc(params.textDocument.uri) ?: return
        params.text?.let { server.documents[doc.uri] = doc.changed(null, it, doc.version) }
    }

    override fun didClose(params: DidCloseTextDocumentParams) {
        server.documents.remove(params.textDocument.uri)
    }

    // --- diagnostics and code actions ---

    override fun diagnostic(params: DocumentDiagnosticParams): CompletableFuture<DocumentDiagnosticReport> {
        val doc = doc(params.textDocument.uri)
            ?: return done(DocumentDiagnosticReport(RelatedFullDocumentDiagnosticReport(emptyList())))
        val resultId = server.resultId(doc)
        if (params.previousResultId == resultId) {
            return done(DocumentDiagnosticReport(RelatedUnchangedDocumentDiagnosticReport(resultId)))
        }
        val report = RelatedFullDocumentDiagnosticReport(server.diagnostics(doc)).also { it.resultId = resultId }
        return done(DocumentDiagnosticReport(report))
    }

    /** For each TODO in the range a quick fix (edit left to resolve), plus one action running `demo.showInfo`. */
    override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command, CodeAction>>> {
        val doc = doc(params.textDocument.uri) ?: return done(emptyList())
        val diagnostics = doc.todos.map { server.diagnostic(doc, it) }.filter { it.range.overlaps(params.range) }
        if (diagnostics.isEmpty()) return done(emptyList())
        val fixes = diagnostics.map { diagnostic ->
            CodeAction("Replace TODO with DONE").apply {
                kind = CodeActionKind.QuickFix
                this.diagnostics = listOf(diagnostic)
                data = server.gson.toJsonTree(mapOf("uri" to doc.uri, "range" to diagnostic.range))
            }
        }
        val info = CodeAction("Show demo info").apply {
            kind = CodeActionKind.QuickFix
            this.diagnostics = diagnostics
            command = Command("Show demo info", DemoLanguageServer.SHOW_INFO, listOf(doc.uri))
        }
        return done((fixes + info).map { Either.forRight(it) })
    }

    override fun resolveCodeAction(action: CodeAction): CompletableFuture<CodeAction> {
        val data = action.data?.let { server.gson.toJsonTree(it) } as? JsonObject ?: return done(action)
        val uri = data.get("uri")?.asString ?: return done(action)
        val range = server.gson.fromJson(data.get("range"), Range::class.java) ?: return done(action)
        if (doc(uri)?.textIn(range) == "TODO") {
            action.edit = WorkspaceEdit(mapOf(uri to listOf(TextEdit(range, "DONE"))))
        }
        return done(action)
    }

    // --- rename and linked editing ---

    override fun prepareRename(
        params: PrepareRenameParams,
    ): CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?> {
        val doc = doc(params.textDocument.uri) ?: return done(null)
        val word = doc.wordAt(params.position)?.takeIf { it.text !in KEYWORDS } ?: return done(null)
        return done(Either3.forFirst(doc.range(word)))
    }

    override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit> {
        val word = doc(params.textDocument.uri)?.wordAt(params.position)?.takeIf { it.text !in KEYWORDS }
            ?: throw invalidParams("No identifier to rename at this position")
        if (!isIdentifier(params.newName)) throw invalidParams("'${params.newName}' is not a demo identifier")
        val changes = server.sortedDocuments().associate { doc ->
            doc.uri to doc.words.filter { it.text == word.text }.map { TextEdit(doc.range(it), params.newName) }
        }
        return done(WorkspaceEdit(changes.filterValues { it.isNotEmpty() }))
    }

    override fun linkedEditingRange(params: LinkedEditingRangeParams): CompletableFuture<LinkedEditingRanges?> {
        val doc = doc(params.textDocument.uri) ?: return done(null)
        val word = doc.wordAt(params.position) ?: return done(null)
        val block = doc.declarations.firstOrNull { it.kind == Kind.BLOCK && (it.name == word || it.end == word) }
        val end = block?.end ?: return done(null)
        return done(LinkedEditingRanges(listOf(doc.range(block.name), doc.range(end)), WORD_PATTERN))
    }

    // --- colours ---

    override fun documentColor(params: DocumentColorParams): CompletableFuture<List<ColorInformation>> {
        val doc = doc(params.textDocument.uri) ?: return done(emptyList())
        return done(doc.colors.map { word ->
            val (r, g, b) = (1..5 step 2).map { word.text.substring(it, it + 2).toInt(16) / 255.0 }
            ColorInformation(doc.range(word), Color(r, g, b, 1.0))
        })
    }

    override fun colorPresentation(params: ColorPresentationParams): CompletableFuture<List<ColorPresentation>> {
        val color = params.color
        val hex = listOf(color.red, color.green, color.blue)
            .joinToString("") { "%02x".format((it * 255).roundToInt().coerceIn(0, 255)) }
        return done(listOf("#$hex", "#${hex.uppercase()}").map { ColorPresentation(it, TextEdit(params.range, it)) })
    }

    // --- document symbols ---

    override fun documentSymbol(
        params: DocumentSymbolParams,
    ): CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> {
        val doc = doc(params.textDocument.uri) ?: return done(emptyList())
        fun symbol(decl: Declaration): DocumentSymbol = DocumentSymbol(
            decl.name.text, symbolKind(decl.kind), doc.lineRange(decl.line, decl.lastLine), doc.range(decl.name),
            null, doc.declarations.filter { it.parent === decl }.map(::symbol),
        )
        return done(doc.declarations.filter { it.parent == null }.map { Either.forRight(symbol(it)) })
    }

    // --- type and call hierarchy ---

    /** The declaration named at [position] when the word there declares or references a [kind]. */
    private fun prepare(uri: String, position: Position, kind: Kind): Found? {
        val doc = doc(uri) ?: return null
        val word = doc.wordAt(position) ?: return null
        val decl = doc.declarations.firstOrNull { it.line == word.line && it.kind == kind } ?: return null
        if (word != decl.name && word !in decl.refs) return null
        return server.findDeclaration(word.text, kind, uri)
    }

    private fun typeItem(found: Found) = with(found) {
        TypeHierarchyItem(decl.name.text, SymbolKind.Class, doc.uri, doc.lineRange(decl.line), doc.range(decl.name))
    }

    private fun callItem(found: Found) = with(found) {
        CallHierarchyItem(decl.name.text, SymbolKind.Function, doc.uri, doc.lineRange(decl.line), doc.range(decl.name))
    }

    override fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams): CompletableFuture<List<TypeHierarchyItem>?> =
        done(prepare(params.textDocument.uri, params.position, Kind.CLASS)?.let { listOf(typeItem(it)) })

    override fun typeHierarchySupertypes(
        params: TypeHierarchySupertypesParams,
    ): CompletableFuture<List<TypeHierarchyItem>> {
        val item = params.item
        val found = server.findDeclaration(item.name, Kind.CLASS, item.uri) ?: return done(emptyList())
        val supertypes = found.decl.refs.map { it.text }.distinct()
            .mapNotNull { server.findDeclaration(it, Kind.CLASS, found.doc.uri) }
        return done(supertypes.map(::typeItem))
    }

    override fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams): CompletableFuture<List<TypeHierarchyItem>> {
        val name = params.item.name
        val subtypes = server.allDeclarations().filter { (_, decl) ->
            decl.kind == Kind.CLASS && decl.refs.any { it.text == name }
        }
        return done(subtypes.map(::typeItem))
    }

    override fun prepareCallHierarchy(params: CallHierarchyPrepareParams): CompletableFuture<List<CallHierarchyItem>?> =
        done(prepare(params.textDocument.uri, params.position, Kind.FUN)?.let { listOf(callItem(it)) })

    override fun callHierarchyIncomingCalls(
        params: CallHierarchyIncomingCallsParams,
    ): CompletableFuture<List<CallHierarchyIncomingCall>> {
        val name = params.item.name
        val calls = server.allDeclarations().mapNotNull { caller ->
            val refs = caller.decl.refs.filter { it.text == name }
            if (caller.decl.kind != Kind.FUN || refs.isEmpty()) null
            else CallHierarchyIncomingCall(callItem(caller), refs.map(caller.doc::range))
        }
        return done(calls)
    }

    override fun callHierarchyOutgoingCalls(
        params: CallHierarchyOutgoingCallsParams,
    ): CompletableFuture<List<CallHierarchyOutgoingCall>> {
        val item = params.item
        val caller = server.findDeclaration(item.name, Kind.FUN, item.uri) ?: return done(emptyList())
        val calls = caller.decl.refs.groupBy { it.text }.mapNotNull { (name, refs) ->
            server.findDeclaration(name, Kind.FUN, caller.doc.uri)
                ?.let { CallHierarchyOutgoingCall(callItem(it), refs.map(caller.doc::range)) }
        }
        return done(calls)
    }
}
