/*
 * Keeps the server's static capabilities and its dynamic registrations, and answers whether a
 * feature is available for a file. A feature is available if the static capabilities offer it, or
 * if a registration with the feature's method has a document selector that matches the file.
 * UniquePluginId and PluginKey build names and user-data keys under one fixed prefix.
 */
package dev.j_a.ide.lsp

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.ClientUriProvider
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import org.eclipse.lsp4j.*
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

internal class ServerCapabilitiesRegistry(private val gson: Gson, private val uriProvider: ClientUriProvider) : ServerCapabilitiesStore {
    @Volatile override var capabilities = ServerCapabilities()
    private val registrations = ConcurrentHashMap<String, Registration>()

    /**
     * Registrations are keyed by id; a repeated id replaces the earlier one.
     */
    override fun register(registration: Registration) { registrations[registration.id] = registration }
    override fun unregister(unregistration: Unregistration) { registrations.remove(unregistration.id) }

    override fun isSupported(file: VirtualFile?, feature: ServerFeature) =
        feature.isOffered(capabilities) || registrations.values.any { it.method == feature.method && matches(it, file) }

    private fun matches(registration: Registration, file: VirtualFile?): Boolean {
        val options = registration.registerOptions as? JsonObject
        // With no file, options that are not a JSON object, or no documentSelector, the
        // registration applies to all files.
        if (file == null || options?.has("documentSelector") != true) return true
        val selector = gson.fromJson(options, TextDocumentRegistrationOptions::class.java).documentSelector ?: return true
        val uri = URI(uriProvider.uriFromClient(file).serverUri)
        return selector.any {
            (it.scheme == null || it.scheme == uri.scheme) && (it.language == null || it.language == file.extension) &&
                (it.pattern == null || uri.scheme == "file" && FileSystems.getDefault().getPathMatcher("glob:" + it.pattern).matches(Paths.get(uri)))
        }
    }
}

internal object UniquePluginId {
    /**
     * Example: the name ServerMessage gives dev.j_a.ide.lsp.ServerMessage.
     */
    fun create(name: String) = "dev.j_a.ide.lsp.$name"
}

internal object PluginKey {
    fun <T> create(name: String): Key<T> = Key.create(UniquePluginId.create(name))
}
