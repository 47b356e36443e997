package dev.ide.lsp.impl

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.LanguageServerManager
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult

/**
 * window/showDocument: an external URI goes to the browser, a file opens in an editor with the given selection.
 * The result says whether it worked. Runs on the EDT.
 */
internal suspend fun showDocumentTask(params: ShowDocumentParams, client: LanguageServerClient): ShowDocumentResult {
    if (params.external == true) {
        BrowserUtil.browse(params.uri)
        return ShowDocumentResult(true)
    }
    val project = client.project
    val configuration = LanguageServerManager.getInstance(project)
        .findServerConfigurations { it.descriptor == client.serverDescriptor }.firstOrNull()
        ?: return ShowDocumentResult(false)
    val file = VirtualFileManager.getInstance().findFileByUrl(configuration.uriFromServer(params.uri).clientUri)
        ?: return ShowDocumentResult(false)
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return ShowDocumentResult(false)
    val selection = params.selection
    val start = selection?.let { configuration.positionEncoding.positionToOffset(document, it.start) } ?: 0
    val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, start), params.takeFocus == true)
        ?: return ShowDocumentResult(false)
    if (selection != null) {
        editor.selectionModel.setSelection(start, configuration.positionEncoding.positionToOffset(document, selection.end))
    }
    return ShowDocumentResult(true)
}
