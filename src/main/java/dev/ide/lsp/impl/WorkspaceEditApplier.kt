/*
 * Applies an LSP workspace edit to IDE documents and virtual files. applyWorkspaceEdit walks
 * documentChanges in order, sending text edits to applyTextEdits and create, rename and delete
 * operations to applyResourceOperation. It falls back to the changes map only when documentChanges
 * is absent. Any failure is raised as a WorkspaceEditException with a localized message that
 * includes the URI, and showError presents it as an editor hint or a notification. Document and
 * VFS writes here need the caller to hold a write command, as LanguageServerActionAdapter does.
 */
package dev.ide.lsp.impl

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle.i18n
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.*
import java.io.IOException

/** Applies a workspace edit as announced, in a write command. */
internal object WorkspaceEditApplier {
    fun applyWorkspaceEdit(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
        // forEach yields Unit, which is non-null, so the elvis branch runs only when
        // documentChanges is null. A present but empty list applies nothing.
        edit.documentChanges?.forEach {
            if (it.isLeft) applyTextEdits(configuration, it.left.textDocument.uri, it.left.edits) else applyResourceOperation(configuration, it.right)
        } ?: edit.changes?.forEach { (uri, edits) -> applyTextEdits(configuration, uri, edits) }
    }

    fun showError(editor: Editor?, e: WorkspaceEditException) {
        // An exception without a message shows nothing.
        val message = e.message ?: return
        // With an editor, the error appears as a hint in that editor; otherwise it appears as a
        // notification with no project.
        if (editor != null) return HintManager.getInstance().showErrorHint(editor, message)
        ClientWindowUserInterfaceSupport().getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.ServerMessage)
            .createNotification(i18n("client.applyEdit.failed"), message, NotificationType.ERROR).notify(null)
    }

    /** From the last edit to the first, so that offsets stay valid. */
    private fun applyTextEdits(configuration: LanguageServerConfiguration<*>, uri: String, edits: List<TextEdit>) {
        val document = FileDocumentManager.getInstance().getDocument(requireFile(configuration, uri)) ?: throw failure("client.applyEdit.noDocument", uri)
        // Edits are sorted by start offset, highest first, so applying one does not shift the
        // offsets of those still to come. Example: with edits at 2 and 10, replacing at 10 first
        // leaves offset 2 in place. The sort is stable, so edits with the same start keep the
        // server's order.
        edits.map { configuration.positionEncoding.rangeToTextRange(document, it.range) to it.newText }.sortedByDescending { it.first.startOffset }
            .forEach { (range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
    }

    private fun applyResourceOperation(configuration: LanguageServerConfiguration<*>, operation: ResourceOperation) {
        try {
            when (operation) {
                is CreateFile -> operation.run {
                    val existing = configuration.findFile(uri)
                    // A missing file is created in the parent folder, found by cutting the URI at
                    // its last slash. For an existing file, overwrite takes priority and empties
                    // its document. Otherwise ignoreIfExists leaves it alone, and with neither
                    // option the request fails.
                    when {
                        existing == null -> (configuration.findFile(uri.substringBeforeLast('/'))
                            ?: throw failure("client.applyEdit.noFile", uri.substringBeforeLast('/')))
                            .createChildData(this, uri.substringAfterLast('/'))
                        options?.overwrite == true -> FileDocumentManager.getInstance().getDocument(existing)?.setText("")
                        options?.ignoreIfExists != true -> throw failure("client.applyEdit.exists", uri)
                    }
                }
                is RenameFile -> operation.run {
                    val file = requireFile(configuration, oldUri)
                    // Only renames within the same folder are done; a different parent fails as a
                    // move.
                    if (oldUri.substringBeforeLast('/') != newUri.substringBeforeLast('/')) throw failure("client.applyEdit.move", oldUri)
                    // With overwrite, the rename goes ahead even if the target exists; without it,
                    // ignoreIfExists ends the operation quietly.
                    if (configuration.findFile(newUri) != null && options?.overwrite != true) {
                        if (options?.ignoreIfExists == true) return
                        throw failure("client.applyEdit.exists", newUri)
                    }
                    file.rename(this, newUri.substringAfterLast('/'))
                }
                is DeleteFile -> operation.run {
                    (configuration.findFile(uri) ?: if (options?.ignoreIfNotExists == true) return else throw failure("client.applyEdit.noFile", uri)).delete(this)
                }
            }
        } catch (e: IOException) {
            // VFS IOExceptions are wrapped so callers only need to catch WorkspaceEditException.
            // The text falls back to toString when there is no message.
            throw WorkspaceEditException(e.message ?: e.toString(), e)
        }
    }

    private fun requireFile(configuration: LanguageServerConfiguration<*>, uri: String) = configuration.findFile(uri) ?: throw failure("client.applyEdit.noFile", uri)

    /**
     * The URI fills the message's first placeholder.
     */
    private fun failure(key: String, uri: String) = WorkspaceEditException(i18n(key, uri))
}

internal class WorkspaceEditException(message: String, cause: Throwable? = null) : Exception(message, cause)
