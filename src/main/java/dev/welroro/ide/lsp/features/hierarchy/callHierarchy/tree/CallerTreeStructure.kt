/*
 * Builds the caller side of a call hierarchy tree by asking the language server for an item's
 * incoming calls. The inherited tree structure calls fetchChildren when it needs a node's
 * children. That method unwraps the lsp4j item, sends the request through the configuration, and
 * wraps each call's source in a new adapter tagged with the configuration id.
 */
package dev.welroro.ide.lsp.features.hierarchy.callHierarchy.tree

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor

import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams

/**
 * Tree structure listing the incoming calls (callers) of a call hierarchy item.
 */
class CallerTreeStructure(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    support: LanguageServerCallHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : AbstractLanguageServerTreeStructure(project, configuration, support, baseNodeDescriptor) {
    override suspend fun fetchChildren(item: LanguageServerHierarchyItem): Set<LanguageServerHierarchyItem> {
        // Smart-casts the item so item.item reaches the wrapped lsp4j item; any other item type
        // throws here.
        item as CallHierarchyItemAdapter

        // A null response becomes an empty set via orEmpty, and it.from is the calling item of
        // each incoming call.
        return configuration.sendRequestAsync {
            textDocumentService.callHierarchyIncomingCalls(CallHierarchyIncomingCallsParams(item.item))
        }?.map { CallHierarchyItemAdapter(configuration.id, it.from) }?.toSet().orEmpty()
    }
}
