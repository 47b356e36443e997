/*
 * Pairs a session id with that session's suspending server; the type hierarchy provider builds one
 * for each tree it opens.
 */
package dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.services.LanguageServer

class LanguageServerTypeHierarchySupport(override val id: String, override val server: SuspendingLanguageServer<out LanguageServer>) : LanguageServerHierarchySupport
