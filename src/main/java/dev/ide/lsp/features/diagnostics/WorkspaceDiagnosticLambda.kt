/*
 * Packages a workspace diagnostic pull as a suspend function object that, when invoked, sends the
 * stored previous result ids to the given server and returns its report.
 */
package dev.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.PreviousResultId
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.services.LanguageServer

internal class WorkspaceDiagnosticLambda(private val previousResultIds: List<@JvmWildcard PreviousResultId>) :
  suspend (SuspendingLanguageServer<out LanguageServer>) -> WorkspaceDiagnosticReport {
  override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): WorkspaceDiagnosticReport {
    // These ids let the server mark reports the client already holds as unchanged.
    val params = WorkspaceDiagnosticParams(previousResultIds)

    return server.workspaceService.diagnostic(params)
  }
}
