/*
 * Connects language server type and call hierarchies to the IDE's hierarchy views. A provider asks
 * each supporting configuration in turn to prepare an item at the caret. It returns the first such
 * item, wrapped as a target element that stands in for the file. The browser then builds a
 * supertype, subtype, caller or callee tree rooted at that item. Each tree structure blocks while
 * it fetches a node's children from the server, and wraps each returned item in a non-base node
 * descriptor.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import dev.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.PrepareTypeHierarchyFunction
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.SubtypesTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.SupertypesTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.TypeHierarchyItemAdapter
import dev.welroro.ide.lsp.features.hierarchy.callHierarchy.tree.CallHierarchyItemAdapter
import dev.welroro.ide.lsp.features.hierarchy.callHierarchy.tree.CalleeTreeStructure
import dev.welroro.ide.lsp.features.hierarchy.callHierarchy.tree.CallerTreeStructure
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*

abstract class AbstractLanguageServerTreeStructure(
    project: Project, protected val configuration: LanguageServerConfiguration<*>, private val support: LanguageServerHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : HierarchyTreeStructure(project, baseNodeDescriptor) {
    protected fun support() = support

    // Subclasses query the server for one level of related items; because the result is a set,
    // equal items appear only once.
    protected abstract suspend fun fetchChildren(item: LanguageServerHierarchyItem): Set<LanguageServerHierarchyItem>

    override fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any> {
        // Every descriptor in these trees is built in this file as a
        // LanguageServerHierarchyNodeDescriptor; a descriptor of any other type makes the cast
        // throw.
        descriptor as LanguageServerHierarchyNodeDescriptor
        // Blocks the calling thread until the server answers; each child becomes a non-base
        // descriptor whose parent is the node being expanded.
        return runBlocking { fetchChildren(descriptor.item) }.map { LanguageServerHierarchyNodeDescriptor(myProject, descriptor, it, false) }.toTypedArray()
    }
}

class LanguageServerHierarchyNodeDescriptor(project: Project, parentDescriptor: HierarchyNodeDescriptor?, val item: LanguageServerHierarchyItem, isBase: Boolean) :
    HierarchyNodeDescriptor(project, parentDescriptor, item, isBase) {
    /**
     * Appends the detail in parentheses when there is one: name Circle with detail a.demo shows as
     * "Circle (a.demo)".
     */
    override val presentableText get() = item.detail?.let { "${item.name} ($it)" } ?: item.name
}

/** The item a server prepared at the caret. */
internal class LanguageServerHierarchyTarget(file: PsiFile, val session: ServerSession<*>, val item: LanguageServerHierarchyItem) : PsiElement by file

/**
 * Generic over the feature checks, the prepare request and the tree factory, so the type and call
 * providers differ only in the lambdas they pass.
 */
internal abstract class LanguageServerHierarchyProvider(
    private val serverFeature: ServerFeature,
    private val clientFeature: ClientFeature,
    private val prepare: suspend (LanguageServerConfiguration<*>, TextDocumentIdentifier, Position) -> LanguageServerHierarchyItem?,
    private val createTree: (type: String, ServerSession<*>, LanguageServerHierarchyNodeDescriptor) -> HierarchyTreeStructure?,
) : HierarchyProvider {
    override fun getTarget(dataContext: DataContext): PsiElement? {
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return null
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return null
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return null
        val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
        // Configurations are tried in the order findServerConfigurations returns them; one that
        // prepares nothing is skipped and the next is asked.
        for (configuration in LanguageServerManager.getInstance(project).findServerConfigurations { it.isSupported(file, serverFeature, clientFeature) }) {
            // The caret offset is converted with each configuration's own encoding, since servers
            // may count characters differently.
            val position = configuration.positionEncoding.offsetToPosition(editor.document, editor.caretModel.offset)
            val item = runBlocking { prepare(configuration, TextDocumentIdentifier(configuration.uriFromClient(file).serverUri), position) } ?: continue
            // The cast assumes that each configuration found here is also a ServerSession.
            return LanguageServerHierarchyTarget(psiFile, configuration as ServerSession<*>, item)
        }
        // Null when a context value is missing or no server prepares an item, so the IDE offers no
        // hierarchy.
        return null
    }

    override fun createHierarchyBrowser(target: PsiElement) = object : HierarchyBrowser {
        // The element is the target from getTarget; its prepared item becomes the root, as a base
        // descriptor with no parent.
        override fun createHierarchyTreeStructure(type: String, psiElement: PsiElement) = (psiElement as LanguageServerHierarchyTarget)
            .let { createTree(type, it.session, LanguageServerHierarchyNodeDescriptor(it.project, null, it.item, true)) }
    }

    override fun browserActivated(hierarchyBrowser: HierarchyBrowser) {}
}

/**
 * Prepares with the type hierarchy request and keeps only the first returned item; the supertype
 * and subtype views each get a fresh support for the session, and any other view type yields no
 * tree.
 */
internal class LanguageServerTypeHierarchyProvider : LanguageServerHierarchyProvider(
    ServerFeatures.TextDocument.typeHierarchy,
    ClientFeatures.TextDocument.typeHierarchy,
    { configuration, document, position ->
        configuration.sendRequestAsync { PrepareTypeHierarchyFunction(document, position)(it) }?.firstOrNull()?.let { TypeHierarchyItemAdapter(configuration.id, it) }
    },
    { type, session, base ->
        val support = LanguageServerTypeHierarchySupport(session.id, session.suspendingServer)
        when (type) {
            TypeHierarchyBrowserBase.SUPERTYPES_HIERARCHY_TYPE -> SupertypesTreeStructure(session.project, session, support, base)
            TypeHierarchyBrowserBase.SUBTYPES_HIERARCHY_TYPE -> SubtypesTreeStructure(session.project, session, support, base)
            else -> null
        }
    },
)

/**
 * Works the same way for calls: the first prepared call item roots a caller or callee tree, and
 * any other view type yields none.
 */
internal class LanguageServerCallHierarchyProvider : LanguageServerHierarchyProvider(
    ServerFeatures.TextDocument.callHierarchy,
    ClientFeatures.TextDocument.callHierarchy,
    { configuration, document, position ->
        configuration.sendRequestAsync { it.textDocumentService.prepareCallHierarchy(CallHierarchyPrepareParams(document, position)) }
            ?.firstOrNull()?.let { CallHierarchyItemAdapter(configuration.id, it) }
    },
    { type, session, base ->
        val support = LanguageServerCallHierarchySupport(session.id, session.suspendingServer)
        when (type) {
            CallHierarchyBrowserBase.CALLER_TYPE -> CallerTreeStructure(session.project, session, support, base)
            CallHierarchyBrowserBase.CALLEE_TYPE -> CalleeTreeStructure(session.project, session, support, base)
            else -> null
        }
    },
)
