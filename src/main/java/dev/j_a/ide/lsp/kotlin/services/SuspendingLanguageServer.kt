/*
 * Wraps lsp4j's future-based server, text document and workspace services so that requests can be
 * awaited from coroutines. Each request method sends through the wrapped service and suspends
 * until the future completes. It then returns the result, or throws the exception the future
 * failed with. Notifications such as didClose or cancelProgress are passed straight through, with
 * nothing to wait for.
 */
package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

class SuspendingLanguageServer<T : LanguageServer>(val server: T) {
    /**
     * The service wrappers are created once, from the server's service getters, at construction.
     */
    val textDocumentService = SuspendingTextDocumentService(server.textDocumentService)
    val workspaceService = SuspendingWorkspaceService(server.workspaceService)

    /**
     * Fire-and-forget: lsp4j's notification methods return nothing to await.
     */
    fun cancelProgress(params: WorkDoneProgressCancelParams) = server.cancelProgress(params)
}

class SuspendingTextDocumentService(private val service: TextDocumentService) {
    fun willSave(params: WillSaveTextDocumentParams) = service.willSave(params)
    fun didClose(params: DidCloseTextDocumentParams) = service.didClose(params)
    /**
     * Cancelling the awaiting coroutine also cancels the request future, which lsp4j reports to
     * the server as a cancel request.
     */
    suspend fun codeAction(params: CodeActionParams) = service.codeAction(params).await()
    suspend fun resolveCodeAction(action: CodeAction) = service.resolveCodeAction(action).await()
    suspend fun documentColor(params: DocumentColorParams) = service.documentColor(params).await()
    suspend fun colorPresentation(params: ColorPresentationParams) = service.colorPresentation(params).await()
    suspend fun documentSymbol(params: DocumentSymbolParams) = service.documentSymbol(params).await()
    suspend fun linkedEditingRange(params: LinkedEditingRangeParams) = service.linkedEditingRange(params).await()
    suspend fun prepareRename(params: PrepareRenameParams) = service.prepareRename(params).await()
    suspend fun rename(params: RenameParams) = service.rename(params).await()
    suspend fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams) = service.prepareTypeHierarchy(params).await()
    suspend fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams) = service.typeHierarchySupertypes(params).await()
    suspend fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams) = service.typeHierarchySubtypes(params).await()
    suspend fun prepareCallHierarchy(params: CallHierarchyPrepareParams) = service.prepareCallHierarchy(params).await()
    suspend fun callHierarchyIncomingCalls(params: CallHierarchyIncomingCallsParams) = service.callHierarchyIncomingCalls(params).await()
    suspend fun callHierarchyOutgoingCalls(params: CallHierarchyOutgoingCallsParams) = service.callHierarchyOutgoingCalls(params).await()
}

class SuspendingWorkspaceService(private val service: WorkspaceService) {
    /**
     * A notification, like willSave and didClose, so there is no response to wait for.
     */
    fun didChangeConfiguration(params: DidChangeConfigurationParams) = service.didChangeConfiguration(params)
    /**
     * The result is untyped: whatever the server returns for the command.
     */
    suspend fun executeCommand(params: ExecuteCommandParams) = service.executeCommand(params).await()
    suspend fun symbol(params: WorkspaceSymbolParams) = service.symbol(params).await()
    suspend fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol) = service.resolveWorkspaceSymbol(symbol).await()
    suspend fun diagnostic(params: WorkspaceDiagnosticParams) = service.diagnostic(params).await()
}
