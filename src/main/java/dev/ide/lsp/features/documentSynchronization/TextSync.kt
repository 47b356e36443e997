/*
 * Keeps each server's copy of an open document in step with the editor by sending the full text.
 * Versions per server and URI live in ServerSession.documentVersions. syncDocument sends didOpen
 * at version 1 when the client starts managing a file, and didChange with the version raised by
 * one after that; forget drops the entry. DocumentSyncListener maps editor events to handlers:
 * open, every document change, willSave before a save, and close. The calling thread blocks until
 * each server's handler has run.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageServer

/** Sends the whole text: didOpen, then didChange. */
internal object TextSync {
    /**
     * Null when the document was never synced or has been forgotten; the diagnostics code then
     * skips it.
     */
    fun version(configuration: LanguageServerConfiguration<*>, uri: String) = (configuration as ServerSession<*>).documentVersions[uri]

    fun forget(configuration: LanguageServerConfiguration<*>, uri: String) { (configuration as ServerSession<*>).documentVersions.remove(uri) }

    suspend fun syncDocument(server: SuspendingLanguageServer<out LanguageServer>, configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
        // Without the synchronization capability nothing is sent and no version is recorded.
        if (!configuration.isSupported(file, ServerFeatures.TextDocument.synchronization, null)) return
        val text = (FileDocumentManager.getInstance().getDocument(file) ?: return).text
        val uri = configuration.uriFromClient(file).serverUri
        val versions = (configuration as ServerSession<*>).documentVersions
        // client.manage's result picks the branch: true sends didOpen and resets the version to 1,
        // false sends didChange.
        if (configuration.client.manage(file)) {
            versions[uri] = 1
            server.server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, file.extension.orEmpty(), 1, text)))
        } else {
            // merge stores 1 for an absent URI and otherwise adds one, so version 1 becomes 2 and
            // that number goes out with the change.
            val identifier = VersionedTextDocumentIdentifier(uri, versions.merge(uri, 1, Int::plus))
            server.server.textDocumentService.didChange(DidChangeTextDocumentParams(identifier, listOf(TextDocumentContentChangeEvent(text))))
        }
    }
}

internal class DocumentSyncListener : FileEditorManagerListener, DocumentListener, FileDocumentManagerListener {
    /**
     * managed is false here because the file is not yet managed by any server when it first opens.
     * Only the opening project's servers are asked.
     */
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) =
        forEachServer(file, arrayOf(source.project), managed = false) { DidOpenSync(it, file).invoke(it.suspendingServer) }

    override fun documentChanged(event: DocumentEvent) {
        val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
        // Runs on every edit, for every open project's servers that already manage the file.
        forEachServer(file) { DidChangeSync(it, file).invoke(it.suspendingServer) }
    }

    override fun beforeDocumentSaving(document: Document) {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        forEachServer(file) {
            if (it.isSupported(file, ServerFeatures.TextDocument.willSave, null)) {
                val identifier = TextDocumentIdentifier(it.uriFromClient(file).serverUri)
                // The save reason sent is always Manual.
                WillSaveHandler(WillSaveTextDocumentParams(identifier, TextDocumentSaveReason.Manual)).invoke(it.suspendingServer)
            }
        }
    }

    /**
     * The order is didClose, then unmanage, then forget. Afterwards version returns null for the
     * URI, and the annotator no longer finds diagnostics for it.
     */
    override fun fileClosed(source: FileEditorManager, file: VirtualFile) = forEachServer(file, arrayOf(source.project)) {
        val uri = it.uriFromClient(file)
        DidCloseHandler(uri).invoke(it.suspendingServer)
        it.client.unmanage(uri)
        TextSync.forget(it, uri.serverUri)
    }

    /** With [managed], only the servers that have [file] open. */
    private fun forEachServer(
        file: VirtualFile, projects: Array<Project> = ProjectManager.getInstance().openProjects, managed: Boolean = true, action: suspend (ServerSession<*>) -> Unit,
    ) {
        for (project in projects) for (configuration in LanguageServerManager.getInstance(project).serverConfigurations()) {
            configuration as ServerSession<*>
            // runBlocking handles one server at a time, so a slow server delays the event for the
            // rest.
            if (!managed || configuration.client.isManaged(configuration.uriFromClient(file))) runBlocking { action(configuration) }
        }
    }
}
