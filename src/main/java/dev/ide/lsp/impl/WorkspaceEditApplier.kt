package dev.ide.lsp.impl

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.UniquePluginId
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.io.IOException

/**
 * Applies a server's workspace edit to the IDE's documents and files, as announced in the client capabilities:
 * text edits and document changes with create, rename and delete, failure handling `abort`.
 * Must run in a write command; a read-only document raises `ReadOnlyModificationException`.
 */
internal object WorkspaceEditApplier {
    fun applyWorkspaceEdit(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
        val documentChanges = edit.documentChanges
        if (documentChanges != null) {
            for (change in documentChanges) {
                if (change.isLeft) {
                    applyTextEdits(configuration, change.left.textDocument.uri, change.left.edits)
                } else {
                    applyResourceOperation(configuration, change.right)
                }
            }
        } else {
            edit.changes?.forEach { (uri, edits) -> applyTextEdits(configuration, uri, edits) }
        }
    }

    fun showError(editor: Editor?, e: WorkspaceEditException) {
        val message = e.message ?: return
        if (editor != null) {
            HintManager.getInstance().showErrorHint(editor, message)
        } else {
            NotificationGroupManager.getInstance()
                .getNotificationGroup(UniquePluginId.create(LanguageServerMessageGroupType.ServerMessage.name))
                .createNotification(LanguageServerMessageBundle.i18n("client.applyEdit.failed"), message, NotificationType.ERROR)
                .notify(null)
        }
    }

    /** Applies the edits of one document from the last to the first, so that earlier offsets stay valid. */
    private fun applyTextEdits(configuration: LanguageServerConfiguration<*>, uri: String, edits: List<TextEdit>) {
        val file = findFile(configuration, uri)
        val document = FileDocumentManager.getInstance().getDocument(file) ?: throw failure("client.applyEdit.noDocument", uri)
        val encoding = configuration.positionEncoding
        edits.map { encoding.rangeToTextRange(document, it.range) to it.newText }
            .sortedByDescending { it.first.startOffset }
            .forEach { (range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
    }

    private fun applyResourceOperation(configuration: LanguageServerConfiguration<*>, operation: ResourceOperation) {
        try {
            when (operation) {
                is CreateFile -> {
                    val existing = find(configuration, operation.uri)
                    when {
                        existing == null -> {
                            val path = configuration.uriFromServer(operation.uri).clientUri
                            val parent = find(configuration, operation.uri.substringBeforeLast('/'))
                                ?: throw failure("client.applyEdit.noFile", path.substringBeforeLast('/'))
                            parent.createChildData(this, operation.uri.substringAfterLast('/'))
                        }
                        operation.options?.overwrite == true -> FileDocumentManager.getInstance().getDocument(existing)?.setText("")
                        operation.options?.ignoreIfExists != true -> throw failure("client.applyEdit.exists", operation.uri)
                    }
                }
                is RenameFile -> {
                    val file = findFile(configuration, operation.oldUri)
                    if (operation.oldUri.substringBeforeLast('/') != operation.newUri.substringBeforeLast('/')) {
                        throw failure("client.applyEdit.move", operation.oldUri)
                    }
                    if (find(configuration, operation.newUri) != null && operation.options?.overwrite != true) {
                        if (operation.options?.ignoreIfExists == true) return
                        throw failure("client.applyEdit.exists", operation.newUri)
                    }
                    file.rename(this, operation.newUri.substringAfterLast('/'))
                }
                is DeleteFile -> {
                    val file = find(configuration, operation.uri)
                    if (file == null) {
                        if (operation.options?.ignoreIfNotExists == true) return
                        throw failure("client.applyEdit.noFile", operation.uri)
                    }
                    file.delete(this)
                }
            }
        } catch (e: IOException) {
            throw WorkspaceEditException(e.message ?: e.toString(), e)
        }
    }

    private fun find(configuration: LanguageServerConfiguration<*>, uri: String): VirtualFile? =
        VirtualFileManager.getInstance().findFileByUrl(configuration.uriFromServer(uri).clientUri)

    private fun findFile(configuration: LanguageServerConfiguration<*>, uri: String): VirtualFile =
        find(configuration, uri) ?: throw failure("client.applyEdit.noFile", uri)

    private fun failure(key: String, uri: String) = WorkspaceEditException(LanguageServerMessageBundle.i18n(key, uri))
}
