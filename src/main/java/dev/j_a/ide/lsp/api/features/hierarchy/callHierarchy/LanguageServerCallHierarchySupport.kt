/*
 * Holds the id and suspending server used by call hierarchy code, adding nothing beyond
 * LanguageServerHierarchySupport.
 */
package dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.services.LanguageServer

class LanguageServerCallHierarchySupport(override val id: String, override val server: SuspendingLanguageServer<out LanguageServer>) : LanguageServerHierarchySupport
