/*
 * Customization points for the client side: how window messages are shown, which notification
 * group they use, and how the identifier around an offset is found.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.UniquePluginId
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

open class ClientCustomization {
    open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val languageSyntaxSupport = LanguageSyntaxSupport()
}

open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Suppressed, Notification, Dialog }
    enum class LanguageServerMessageGroupType { ServerMessage, RenameError }

    /**
     * Default display per message type: Error as a dialog, Warning and Info as notifications, and
     * Log or a null type suppressed.
     */
    open fun getMessageType(params: MessageParams) = when (params.type) {
        MessageType.Error -> MessageDisplayType.Dialog
        MessageType.Warning, MessageType.Info -> MessageDisplayType.Notification
        else -> MessageDisplayType.Suppressed
    }

    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup =
        NotificationGroupManager.getInstance().getNotificationGroup(UniquePluginId.create(type.name))
}

open class LanguageSyntaxSupport {
    open fun findIdentifierRange(document: Document, offset: Int, psiFile: PsiFile?): TextRange? {
        val text = document.charsSequence
        var start = offset
        // Grows the range left and right over Java identifier characters. Example: in foo.bar,
        // offset 5 gives 4..7 (bar) and offset 3 gives 0..3 (foo). An offset with no identifier
        // character on either side gives null.
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        var end = offset
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}
