package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.PluginKey
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap

/** Sends a document's whole text: didOpen the first time, didChange with the next version after that. */
internal object TextSync {
    private val versionsKey = PluginKey.create<ConcurrentHashMap<String, Int>>("documentVersions")

    /** The version last sent for [uri], or null when the document is not open on the server. */
    fun version(configuration: LanguageServerConfiguration<*>, uri: String): Int? = configuration.getUserData(versionsKey)?.get(uri)

    fun forget(configuration: LanguageServerConfiguration<*>, uri: String) {
        configuration.getUserData(versionsKey)?.remove(uri)
    }

    suspend fun syncDocument(
        server: SuspendingLanguageServer<out LanguageServer>,
        configuration: LanguageServerConfiguration<*>,
        file: VirtualFile,
    ) {
        if (!configuration.isSupported(file, ServerFeatures.TextDocument.synchronization, null)) return
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        val uri = configuration.uriFromClient(file)
        val versions = synchronized(configuration) {
            configuration.getUserData(versionsKey) ?: ConcurrentHashMap<String, Int>().also { configuration.putUserData(versionsKey, it) }
        }
        val text = document.text
        if ((configuration as ServerSession<*>).client.manage(file)) {
            versions[uri.serverUri] = 1
            server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri.serverUri, file.extension ?: "", 1, text)))
        } else {
            val version = versions.merge(uri.serverUri, 1, Int::plus)!!
            server.textDocumentService.didChange(
                DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri.serverUri, version), listOf(TextDocumentContentChangeEvent(text))),
            )
        }
    }
}
