/*
 * Common shape of hierarchy entries, each tied to a server configuration by its id string, and of
 * the support object that gives hierarchy code a server id and its suspending server.
 */
package dev.j_a.ide.lsp.api.features.hierarchy

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.services.LanguageServer

interface LanguageServerHierarchyItem {
    val configurationId: String
    val name: String
    val detail: String?
}

interface LanguageServerHierarchySupport {
    val id: String
    val server: SuspendingLanguageServer<out LanguageServer>
}
