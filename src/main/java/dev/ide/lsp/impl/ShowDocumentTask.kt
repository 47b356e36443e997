/*
 * Handles a server request to show a document. External URIs go to the browser. Other URIs are
 * resolved to an IDE file through the matching server configuration, opened in an editor and
 * optionally selected. findFile and openEditor are the shared steps; they convert server URIs and
 * LSP positions with the configuration's URI provider and position encoding.
 */
package dev.ide.lsp.impl

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import org.eclipse.lsp4j.*

/** window/showDocument, on the EDT. */
internal suspend fun showDocumentTask(params: ShowDocumentParams, client: LanguageServerClient): ShowDocumentResult {
    // External requests always report success, without checking the result of the browser call.
    if (params.external == true) {
        BrowserUtil.browse(params.uri)
        return ShowDocumentResult(true)
    }
    // Takes the first configuration whose descriptor equals the client's; if none is found, the
    // result below is false.
    val configuration = LanguageServerManager.getInstance(client.project).serverConfigurations().firstOrNull { it.descriptor == client.serverDescriptor }
    val selection = params.selection
    // A null at any step returns false: no configuration, a file not in the VFS, or no document or
    // editor. A null takeFocus counts as false.
    val editor = configuration?.findFile(params.uri)?.let { configuration.openEditor(it, selection?.start, params.takeFocus == true) }
        ?: return ShowDocumentResult(false)
    // openEditor has already put the caret at selection.start; here both ends are converted with
    // the server's position encoding.
    if (selection != null) configuration.positionEncoding.run {
        editor.selectionModel.setSelection(positionToOffset(editor.document, selection.start), positionToOffset(editor.document, selection.end))
    }
    return ShowDocumentResult(true)
}

internal fun LanguageServerConfiguration<*>.findFile(uri: String) = VirtualFileManager.getInstance().findFileByUrl(uriFromServer(uri).clientUri)

internal fun LanguageServerConfiguration<*>.openEditor(file: VirtualFile, position: Position?, focus: Boolean): Editor? {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    // Without a position, the editor opens at offset 0.
    val offset = position?.let { positionEncoding.positionToOffset(document, it) } ?: 0
    return FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, offset), focus)
}
