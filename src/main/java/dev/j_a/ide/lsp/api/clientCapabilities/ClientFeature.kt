package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature of the client, announced when [isAnnounced] finds it in the client capabilities. */
class ClientFeature(val name: String, private val isAnnounced: (ClientCapabilities) -> Boolean) {
    fun isAnnouncedIn(capabilities: ClientCapabilities): Boolean = isAnnounced(capabilities)

    override fun toString(): String = name
}

fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isAnnouncedIn(this)
