/*
 * Base types a plugin extends to describe one language server: its id, owning support, lsp4j
 * interface, which files it handles and how to start it. ClientConfiguration stores configuration
 * sections and notifies listeners on change, and WorkspaceFolders supplies the folders sent to the
 * server. LanguageServerLogMessageListener is a bus topic for the server's log and trace messages.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Subclasses decide file support and the command line; the open members can be overridden to
 * customize configuration, UI and workspace folders.
 */
abstract class LanguageServerDescriptor<T : LanguageServer>(val id: String, val serverSupport: LanguageServerSupport, val serverInterface: Class<T>) {
    open val clientConfiguration = ClientConfiguration()
    open val clientCustomization = ClientCustomization()
    open val workspaceFolders = WorkspaceFolders()

    abstract fun isSupported(file: VirtualFile): Boolean

    abstract fun createCommandLine(project: Project): List<String>
}

open class ClientConfiguration {
    private val sections = ConcurrentHashMap<String, Any>()
    private val listeners = CopyOnWriteArrayList<(Any?) -> Unit>()

    /**
     * Looks up the item's section; an item without a section yields null.
     */
    open fun getConfigurationValue(item: ConfigurationItem): Any? = item.section?.let { sections[it] }

    fun setConfigurationValue(section: String, value: Any?) {
        // ConcurrentHashMap rejects null values, so a null value removes the section instead.
        if (value == null) sections.remove(section) else sections[section] = value
        // Each listener gets a one-entry map from the section to the new value, which is null
        // after a removal.
        listeners.forEach { it(mapOf(section to value)) }
    }

    fun addConfigurationListener(parentDisposable: Disposable, listener: (Any?) -> Unit) {
        listeners.add(listener)
        // The listener is removed when parentDisposable is disposed.
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
}

open class WorkspaceFolders {
    open fun findWorkspaceFolders(project: Project) =
        listOfNotNull(project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }).map(::LanguageServerWorkspaceFolder)

    class LanguageServerWorkspaceFolder(val folder: VirtualFile) {
        fun asWorkspaceFolder(configuration: LanguageServerConfiguration<*>) =
            if (folder.isValid) WorkspaceFolder(configuration.uriFromClient(folder).serverUri, folder.name) else null
    }
}

interface LanguageServerLogMessageListener {
    fun logMessage(params: MessageParams) {}
    fun logTraceMessage(params: LogTraceParams) {}

    companion object {
        @JvmField val TOPIC = Topic.create("language server log messages", LanguageServerLogMessageListener::class.java)
    }
}
