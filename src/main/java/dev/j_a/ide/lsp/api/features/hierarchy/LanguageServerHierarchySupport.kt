package dev.j_a.ide.lsp.api.features.hierarchy

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.services.LanguageServer

/** The server that a hierarchy's items come from, and the id of its configuration. */
interface LanguageServerHierarchySupport {
    val id: String
    val server: SuspendingLanguageServer<out LanguageServer>
}
