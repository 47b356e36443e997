package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.jsonrpc.messages.Either

object ServerFeatures {
    private fun Either<Boolean, *>?.offered(): Boolean = this != null && (isRight || left == true)

    object TextDocument {
        val synchronization = ServerFeature("textDocument/didOpen") {
            val sync = it.textDocumentSync
            sync != null && (if (sync.isLeft) sync.left != TextDocumentSyncKind.None else sync.right.change != TextDocumentSyncKind.None)
        }
        val willSave = ServerFeature("textDocument/willSave") { it.textDocumentSync?.right?.willSave == true }
        val codeAction = ServerFeature("textDocument/codeAction") { it.codeActionProvider.offered() }
        val codeActionResolve = ServerFeature("codeAction/resolve") { it.codeActionProvider?.right?.resolveProvider == true }
        val documentColor = ServerFeature("textDocument/documentColor") { it.colorProvider.offered() }
        val documentSymbol = ServerFeature("textDocument/documentSymbol") { it.documentSymbolProvider.offered() }
        val diagnostic = ServerFeature("textDocument/diagnostic") { it.diagnosticProvider != null }
        val rename = ServerFeature("textDocument/rename") { it.renameProvider.offered() }
        val prepareRename = ServerFeature("textDocument/prepareRename") { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider.offered() }
        val typeHierarchy = ServerFeature("textDocument/prepareTypeHierarchy") { it.typeHierarchyProvider.offered() }
        val callHierarchy = ServerFeature("textDocument/prepareCallHierarchy") { it.callHierarchyProvider.offered() }
    }

    object Workspace {
        val didChangeConfiguration = ServerFeature("workspace/didChangeConfiguration") { false }
        val executeCommand = ServerFeature("workspace/executeCommand") { it.executeCommandProvider != null }
        val symbol = ServerFeature("workspace/symbol") { it.workspaceSymbolProvider.offered() }
        val symbolResolve = ServerFeature("workspaceSymbol/resolve") { it.workspaceSymbolProvider?.right?.resolveProvider == true }
        val diagnostic = ServerFeature("workspace/diagnostic") { it.diagnosticProvider?.isWorkspaceDiagnostics == true }
    }
}
