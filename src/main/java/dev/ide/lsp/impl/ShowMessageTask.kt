package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.Messages
import dev.ide.lsp.impl.LanguageServerClient.Companion.icon
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.MessageDisplayType
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/** window/showMessage: a notification or a dialog titled with the server's name. Runs on the EDT. */
internal suspend fun showMessageTask(
    params: MessageParams,
    messageType: MessageDisplayType,
    windowUserInterfaceSupport: ClientWindowUserInterfaceSupport,
    serverName: String,
    client: LanguageServerClient,
) {
    when (messageType) {
        MessageDisplayType.Suppressed -> {}
        MessageDisplayType.Dialog -> Messages.showMessageDialog(client.project, params.message, serverName, params.type.icon())
        MessageDisplayType.Notification -> windowUserInterfaceSupport
            .getMessageGroup(LanguageServerMessageGroupType.ServerMessage)
            .createNotification(serverName, params.message, params.type.notificationType())
            .notify(client.project)
    }
}

private fun MessageType.notificationType(): NotificationType = when (this) {
    MessageType.Error -> NotificationType.ERROR
    MessageType.Warning -> NotificationType.WARNING
    else -> NotificationType.INFORMATION
}
