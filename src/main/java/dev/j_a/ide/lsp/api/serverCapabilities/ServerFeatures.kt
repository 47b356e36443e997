/*
 * Describes each server-side LSP feature by its method name and a predicate that checks whether a
 * server's capabilities offer it. Beside these sits a store interface that holds the capabilities,
 * takes registrations and unregistrations, and answers per file whether a feature is supported.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * isOffered is internal, so only this module can evaluate it against a capabilities object.
 */
class ServerFeature(val method: String, internal val isOffered: (ServerCapabilities) -> Boolean)

object ServerFeatures {
    /**
     * Null means not offered, an options object means offered, and a boolean must be true.
     */
    private fun Either<Boolean, *>?.offered() = this != null && (isRight || left == true)

    object TextDocument {
        val synchronization = ServerFeature("textDocument/didOpen") {
            // Covers both forms: a bare sync kind, or options whose change kind is used; only None
            // counts as not offered, so an options object with no change set still counts as
            // offered.
            val sync = it.textDocumentSync
            sync != null && (if (sync.isLeft) sync.left else sync.right.change) != TextDocumentSyncKind.None
        }
        val willSave = ServerFeature("textDocument/willSave") { it.textDocumentSync?.right?.willSave == true }
        // Resolve is possible only through the options form, because a bare boolean provider
        // carries no resolveProvider flag.
        val codeActionResolve = ServerFeature("codeAction/resolve") { it.codeActionProvider?.right?.resolveProvider == true }
        val documentColor = ServerFeature("textDocument/documentColor") { it.colorProvider.offered() }
        val documentSymbol = ServerFeature("textDocument/documentSymbol") { it.documentSymbolProvider.offered() }
        val rename = ServerFeature("textDocument/rename") { it.renameProvider.offered() }
        val prepareRename = ServerFeature("textDocument/prepareRename") { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider.offered() }
        val typeHierarchy = ServerFeature("textDocument/prepareTypeHierarchy") { it.typeHierarchyProvider.offered() }
        val callHierarchy = ServerFeature("textDocument/prepareCallHierarchy") { it.callHierarchyProvider.offered() }
    }

    object Workspace {
        /**
         * The predicate returns false for every capabilities object.
         */
        val didChangeConfiguration = ServerFeature("workspace/didChangeConfiguration") { false }
        val symbol = ServerFeature("workspace/symbol") { it.workspaceSymbolProvider.offered() }
        val symbolResolve = ServerFeature("workspaceSymbol/resolve") { it.workspaceSymbolProvider?.right?.resolveProvider == true }
        val diagnostic = ServerFeature("workspace/diagnostic") { it.diagnosticProvider?.isWorkspaceDiagnostics == true }
    }
}

interface ServerCapabilitiesStore {
    var capabilities: ServerCapabilities
    fun register(registration: Registration)
    fun unregister(unregistration: Unregistration)
    fun isSupported(file: VirtualFile?, feature: ServerFeature): Boolean
}
