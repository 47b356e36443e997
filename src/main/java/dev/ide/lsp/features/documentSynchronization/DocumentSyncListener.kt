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
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.TextDocumentSaveReason
import org.eclipse.lsp4j.WillSaveTextDocumentParams

/** Keeps the documents of open editors in sync with every running server that serves them. */
internal class DocumentSyncListener : FileEditorManagerListener, DocumentListener, FileDocumentManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        forEachServer(source.project, file, managed = false) { it.sendRequestAsync { server -> DidOpenSync(it, file).invoke(server) } }
    }

    override fun documentChanged(event: DocumentEvent) {
        val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
        forEachOpenProject { project -> forEachServer(project, file, managed = true) { it.sendRequestAsync { server -> DidChangeSync(it, file).invoke(server) } } }
    }

    override fun beforeDocumentSaving(document: Document) {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        forEachOpenProject { project ->
            forEachServer(project, file, managed = true) {
                if (it.isSupported(file, ServerFeatures.TextDocument.willSave, null)) {
                    val identifier = DocumentUris.asIdentifier(it.uriFromClient(file))
                    it.sendRequestAsync { server -> WillSaveHandler(WillSaveTextDocumentParams(identifier, TextDocumentSaveReason.Manual)).invoke(server) }
                }
            }
        }
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        forEachServer(source.project, file, managed = true) {
            val uri = it.uriFromClient(file)
            it.sendRequestAsync { server -> DidCloseHandler(uri).invoke(server) }
            it.client.unmanage(uri)
            TextSync.forget(it, uri.serverUri)
        }
    }

    private fun forEachOpenProject(action: (Project) -> Unit) {
        ProjectManager.getInstance().openProjects.filter { !it.isDisposed }.forEach(action)
    }

    /** Runs [action] for each server of [project] serving [file] whose document is (or, with `managed = false`, may be) open. */
    private fun forEachServer(project: Project, file: VirtualFile, managed: Boolean, action: suspend (ServerSession<*>) -> Unit) {
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { it.descriptor.isSupported(file) }
        for (configuration in configurations) {
            configuration as ServerSession<*>
            if (managed && !configuration.client.isManaged(configuration.uriFromClient(file))) continue
            runBlocking { action(configuration) }
        }
    }
}
