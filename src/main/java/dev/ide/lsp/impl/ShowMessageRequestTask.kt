package dev.ide.lsp.impl

import com.intellij.openapi.ui.Messages
import dev.ide.lsp.impl.LanguageServerClient.Companion.icon
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.ShowMessageRequestParams

/** window/showMessageRequest: a dialog with the server's actions; the chosen one, or null when closed. Runs on the EDT. */
internal suspend fun showMessageRequestTask(
    params: ShowMessageRequestParams,
    client: LanguageServerClient,
    serverName: String,
): MessageActionItem? {
    val actions = params.actions.orEmpty()
    val options = actions.map { it.title }.ifEmpty { listOf(LanguageServerMessageBundle.i18n("client.showMessageRequest.close")) }
    val chosen = Messages.showDialog(client.project, params.message, serverName, options.toTypedArray(), 0, params.type.icon())
    return actions.getOrNull(chosen)
}
