/*
 * Shows server messages in the IDE. showMessageTask follows the display type chosen by the caller:
 * nothing, a modal dialog with the message type's icon, or a notification in the server message
 * group. showMessageRequestTask shows a dialog with the server's action titles and maps the
 * pressed button back to its action.
 */
package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.Messages
import dev.ide.lsp.impl.LanguageServerClient.Companion.icon
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle.i18n
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.MessageDisplayType
import org.eclipse.lsp4j.*

/** window/showMessage, on the EDT. */
internal suspend fun showMessageTask(
    params: MessageParams, messageType: MessageDisplayType, windowUserInterfaceSupport: ClientWindowUserInterfaceSupport,
    serverName: String, client: LanguageServerClient,
) {
    when (messageType) {
        MessageDisplayType.Suppressed -> {}
        MessageDisplayType.Dialog -> Messages.showMessageDialog(client.project, params.message, serverName, params.type.icon())
        MessageDisplayType.Notification -> {
            // Only Error and Warning get their own level; Info, Log and a null type all become
            // INFORMATION.
            val type = when (params.type) {
                MessageType.Error -> NotificationType.ERROR
                MessageType.Warning -> NotificationType.WARNING
                else -> NotificationType.INFORMATION
            }
            windowUserInterfaceSupport.getMessageGroup(LanguageServerMessageGroupType.ServerMessage)
                .createNotification(serverName, params.message, type).notify(client.project)
        }
    }
}

internal suspend fun showMessageRequestTask(params: ShowMessageRequestParams, client: LanguageServerClient, serverName: String): MessageActionItem? {
    val actions = params.actions.orEmpty()
    // With no actions, a single close button is shown so the dialog can still be dismissed.
    val options = actions.map { it.title }.ifEmpty { listOf(i18n("client.showMessageRequest.close")) }
    // showDialog returns the button index, or -1 when the dialog is closed. getOrNull turns -1
    // into null, and also the close button of an empty list, since index 0 has no action. Example:
    // with actions [Yes, No], pressing the second button gives No.
    return actions.getOrNull(Messages.showDialog(client.project, params.message, serverName, options.toTypedArray(), 0, params.type.icon()))
}
