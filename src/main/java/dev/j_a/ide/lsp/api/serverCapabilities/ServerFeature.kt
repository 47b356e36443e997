package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities

/**
 * A feature of the server under its request [method]: offered statically when [isOffered] finds it in the
 * server capabilities, or dynamically by a registration for [method].
 */
class ServerFeature(val method: String, private val isOffered: (ServerCapabilities) -> Boolean) {
    fun isOfferedIn(capabilities: ServerCapabilities): Boolean = isOffered(capabilities)

    override fun toString(): String = method
}
