// Stand-in: part of a small LSP server for the toy "demo" language, used by the tests and the example.
// This file answers the workspace/* messages: symbols (with partial results and resolve),
// workspace diagnostics, configuration changes and the `demo.showInfo` command.
package dev.demo.server

import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.WorkspaceDocumentDiagnosticReport
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceFullDocumentDiagnosticReport
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.WorkspaceUnchangedDocumentDiagnosticReport
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.WorkspaceService
import java.util.concurrent.CompletableFuture

class DemoWorkspaceService(private val server: DemoLanguageServer) : WorkspaceService {
    private val client get() = server.client

    // --- symbols ---

    /** Declarations whose name contains the query; per document as partial results when a token is given. */
    override fun symbol(
        params: WorkspaceSymbolParams,
    ): CompletableFuture<Either<List<SymbolInformation>, List<WorkspaceSymbol>>> {
        val query = params.query.orEmpty().lowercase()
        val perDocument = server.sortedDocuments().map { doc ->
            doc.declarations.filter { query in it.name.text.lowercase() }.map { decl ->
                val location = Either.forRight<Location, WorkspaceSymbolLocation>(WorkspaceSymbolLocation(doc.uri))
                WorkspaceSymbol(decl.name.text, symbolKind(decl.kind), location, fileName(doc.uri))
            }
        }.filter { it.isNotEmpty() }
        val token = params.partialResultToken ?: return done(Either.forRight(perDocument.flatten()))
        val listType = object : TypeToken<List<WorkspaceSymbol>>() {}.type
        for (symbols in perDocument) {
            val json = server.gson.toJsonTree(symbols, listType)
            client.notifyProgress(ProgressParams(token, Either.forRight(json)))
        }
        return done(Either.forRight(emptyList()))
    }

    /** Fills a URI-only location with the range of the symbol's name. */
    override fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol): CompletableFuture<WorkspaceSymbol> {
        val uri = symbol.location?.takeIf { it.isRight }?.right?.uri ?: return done(symbol)
        val doc = server.documents[uri] ?: return done(symbol)
        val decl = doc.declarations.firstOrNull { it.name.text == symbol.name && symbolKind(it.kind) == symbol.kind }
            ?: return done(symbol)
        symbol.location = Either.forLeft(Location(uri, doc.range(decl.name)))
        return done(symbol)
    }

    // --- diagnostics and configuration ---

    override fun diagnostic(params: WorkspaceDiagnosticParams): CompletableFuture<WorkspaceDiagnosticReport> {
        val previous = params.previousResultIds.orEmpty().associate { it.uri to it.value }
        val reports = server.sortedDocuments().map { doc ->
            val resultId = server.resultId(doc)
            if (previous[doc.uri] == resultId) {
                WorkspaceDocumentDiagnosticReport(WorkspaceUnchangedDocumentDiagnosticReport(resultId, doc.uri, doc.version))
            } else {
                val full = WorkspaceFullDocumentDiagnosticReport(server.diagnostics(doc), doc.uri, doc.version)
                WorkspaceDocumentDiagnosticReport(full.also { it.resultId = resultId })
            }
        }
        return done(WorkspaceDiagnosticReport(reports))
    }

    override fun didChangeConfiguration(params: DidChangeConfigurationParams) = server.configurationChanged(params.settings)

    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = Unit

    // --- commands ---

    override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any?> {
        if (params.command != DemoLanguageServer.SHOW_INFO) throw invalidParams("Unknown command ${params.command}")
        val uri = when (val argument = params.arguments.orEmpty().firstOrNull()) {
            is JsonPrimitive -> argument.asString
            is String -> argument
            else -> null
        }
        val doc = uri?.let { server.documents[it] } ?: throw invalidParams("demo.showInfo expects the URI of an open document, got ${params.arguments}")
        return server.async { showInfo(doc) }
    }

    /** showMessage, showMessageRequest, showDocument and applyEdit, each waiting for the client. */
    private fun showInfo(doc: DemoDocument): Any? {
        val name = fileName(doc.uri)
        client.showMessage(MessageParams(MessageType.Info, "Demo info for $name"))
        val request = ShowMessageRequestParams(listOf(MessageActionItem("Open"), MessageActionItem("Skip"))).apply {
            type = MessageType.Info
            message = "Open $name?"
        }
        client.showMessageRequest(request).get()
        val show = ShowDocumentParams(doc.uri).apply {
            takeFocus = true
            selection = doc.declarations.firstOrNull()?.let { doc.range(it.name) }
        }
        client.showDocument(show).get()
        val current = server.documents[doc.uri] ?: doc
        val edit = WorkspaceEdit(mapOf(doc.uri to listOf(current.appendLine("fun info"))))
        client.applyEdit(ApplyWorkspaceEditParams(edit, "Insert info")).get()
        return null
    }
}
