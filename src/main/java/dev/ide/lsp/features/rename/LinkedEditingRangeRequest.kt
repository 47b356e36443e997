/*
 * Holds linked-editing-range parameters and, when invoked with a server, forwards them to that
 * server's text document service.
 */
package dev.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.services.LanguageServer

internal class LinkedEditingRangeRequest(
  private val params: LinkedEditingRangeParams,
) {
  /**
   * The result can be null when the server reports no linked ranges.
   */
  suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): LinkedEditingRanges? =
    server.textDocumentService.linkedEditingRange(params)
}
