package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration

/** What a server offers: its static capabilities and what it registered dynamically. */
interface ServerCapabilitiesStore {
    var capabilities: ServerCapabilities

    fun register(registration: Registration)

    fun unregister(unregistration: Unregistration)

    /** Whether the server offers [feature], for [file] when given (matched against registrations' document selectors). */
    fun isSupported(file: VirtualFile?, feature: ServerFeature): Boolean
}
