/*
 * Asks the client to refresh its editor, giving the workspace-edit reason.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener

internal suspend fun refreshOnWorkspaceEdit(client: LanguageServerClient) {
  client.refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceEdit)
}
