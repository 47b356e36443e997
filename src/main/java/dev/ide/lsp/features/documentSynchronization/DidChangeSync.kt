/*
 * Holds a server configuration and a file so a later call can hand both to the shared document
 * sync step.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Synchronizes [file] with the server through [TextSync].
 */
internal class DidChangeSync(
    private val configuration: LanguageServerConfiguration<*>,
    private val file: VirtualFile,
) {
    suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        // This is the same call DidOpenSync makes, so change and open follow one sync path for a
        // file.
        TextSync.syncDocument(server, configuration, file)
    }
}
