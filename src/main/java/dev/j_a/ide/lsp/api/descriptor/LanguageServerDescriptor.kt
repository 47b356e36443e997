package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.services.LanguageServer

/** Describes one language server: the files it serves, how it starts and how the client talks to it. */
abstract class LanguageServerDescriptor<T : LanguageServer>(
    val id: String,
    val serverSupport: LanguageServerSupport,
    val serverInterface: Class<T>,
) {
    open val clientConfiguration: ClientConfiguration = ClientConfiguration()
    open val clientCustomization: ClientCustomization = ClientCustomization()
    open val workspaceFolders: WorkspaceFolders = WorkspaceFolders()

    /** Whether the server serves [file]. */
    abstract fun isSupported(file: VirtualFile): Boolean

    /** The command line that starts the server, which then speaks LSP over its standard input and output. */
    abstract fun createCommandLine(project: Project): List<String>
}
