/*
 * Describes client capabilities as named features, each with a predicate over lsp4j's
 * ClientCapabilities, so code can check whether the client announced a feature before using it.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

class ClientFeature(val name: String, internal val isAnnounced: (ClientCapabilities) -> Boolean) {
    /**
     * Returns the LSP method name, for use in logs and messages.
     */
    override fun toString() = name
}

/**
 * Evaluates the feature's predicate on these capabilities.
 */
fun ClientCapabilities.contains(feature: ClientFeature) = feature.isAnnounced(this)

object ClientFeatures {
    object TextDocument {
        /**
         * A feature counts as announced when the matching section is present; a missing
         * textDocument block makes every TextDocument feature false.
         */
        val documentColor = ClientFeature("textDocument/documentColor") { it.textDocument?.colorProvider != null }
        val documentSymbol = ClientFeature("textDocument/documentSymbol") { it.textDocument?.documentSymbol != null }
        val rename = ClientFeature("textDocument/rename") { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature("textDocument/linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
        val typeHierarchy = ClientFeature("textDocument/typeHierarchy") { it.textDocument?.typeHierarchy != null }
        val callHierarchy = ClientFeature("textDocument/callHierarchy") { it.textDocument?.callHierarchy != null }
    }

    object Workspace {
        val didChangeConfiguration = ClientFeature("workspace/didChangeConfiguration") { it.workspace?.didChangeConfiguration != null }
        val symbol = ClientFeature("workspace/symbol") { it.workspace?.symbol != null }
    }

    object Window {
        /**
         * Here the flag must be exactly true; null or false means not announced.
         */
        val workDoneProgressCreate = ClientFeature("window/workDoneProgress/create") { it.window?.workDoneProgress == true }
    }
}
