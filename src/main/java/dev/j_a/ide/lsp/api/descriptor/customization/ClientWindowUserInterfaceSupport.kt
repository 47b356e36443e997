package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import dev.j_a.ide.lsp.UniquePluginId
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/** How the server's window messages are shown in the IDE. */
open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Suppressed, Notification, Dialog }

    enum class LanguageServerMessageGroupType { ServerMessage, RenameError }

    /** Errors are shown as dialogs, warnings and infos as notifications, log-level messages not at all. */
    open fun getMessageType(params: MessageParams): MessageDisplayType = when (params.type) {
        MessageType.Error -> MessageDisplayType.Dialog
        MessageType.Warning, MessageType.Info -> MessageDisplayType.Notification
        else -> MessageDisplayType.Suppressed
    }

    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup =
        NotificationGroupManager.getInstance().getNotificationGroup(UniquePluginId.create(type.name))
}
