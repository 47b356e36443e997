package dev.j_a.ide.lsp

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.ClientUriProvider
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import org.eclipse.lsp4j.DocumentFilter
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentRegistrationOptions
import org.eclipse.lsp4j.Unregistration
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/**
 * The server's static capabilities from the initialize result, and what it registered dynamically since,
 * with the document selectors of the registrations matched against a file's URI.
 */
internal class ServerCapabilitiesRegistry(private val gson: Gson, private val uriProvider: ClientUriProvider) : ServerCapabilitiesStore {
    @Volatile
    override var capabilities: ServerCapabilities = ServerCapabilities()

    private val registrations = ConcurrentHashMap<String, Registration>()

    override fun register(registration: Registration) {
        registrations[registration.id] = registration
    }

    override fun unregister(unregistration: Unregistration) {
        registrations.remove(unregistration.id)
    }

    override fun isSupported(file: VirtualFile?, feature: ServerFeature): Boolean =
        feature.isOfferedIn(capabilities) || registrations.values.any { it.method == feature.method && matches(it, file) }

    private fun matches(registration: Registration, file: VirtualFile?): Boolean {
        val options = registration.registerOptions as? JsonElement ?: return true
        if (!options.isJsonObject || !options.asJsonObject.has("documentSelector")) return true
        val selector = gson.fromJson(options, TextDocumentRegistrationOptions::class.java).documentSelector ?: return true
        if (file == null) return true
        val uri = URI(uriProvider.uriFromClient(file).serverUri)
        return selector.any { matches(it, uri, file) }
    }

    private fun matches(filter: DocumentFilter, uri: URI, file: VirtualFile): Boolean =
        (filter.scheme == null || filter.scheme == uri.scheme) &&
            (filter.language == null || filter.language == file.extension) &&
            (filter.pattern == null || uri.scheme == "file" &&
                FileSystems.getDefault().getPathMatcher("glob:" + filter.pattern).matches(Paths.get(uri)))
}
