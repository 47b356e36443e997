package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import dev.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.PrepareTypeHierarchyFunction
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.SubtypesTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.SupertypesTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.TypeHierarchyItemAdapter
import dev.welroro.ide.lsp.features.hierarchy.callHierarchy.tree.CallHierarchyItemAdapter
import dev.welroro.ide.lsp.features.hierarchy.callHierarchy.tree.CalleeTreeStructure
import dev.welroro.ide.lsp.features.hierarchy.callHierarchy.tree.CallerTreeStructure
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

/** The item at the caret that a server prepared, standing in the file for the hierarchy actions. */
internal class LanguageServerHierarchyTarget(
    file: PsiFile,
    val configuration: LanguageServerConfiguration<*>,
    val item: LanguageServerHierarchyItem,
) : PsiElement by file

/** Prepares the hierarchy item at the caret with the first server that gives one, and shows its trees. */
internal abstract class LanguageServerHierarchyProvider(
    private val serverFeature: ServerFeature,
    private val clientFeature: ClientFeature,
) : HierarchyProvider {
    protected abstract suspend fun prepare(
        configuration: LanguageServerConfiguration<*>, document: TextDocumentIdentifier, position: Position,
    ): LanguageServerHierarchyItem?

    protected abstract fun createTree(type: String, target: LanguageServerHierarchyTarget, base: LanguageServerHierarchyNodeDescriptor): HierarchyTreeStructure?

    override fun getTarget(dataContext: DataContext): PsiElement? {
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return null
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return null
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return null
        val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
        for (configuration in LanguageServerManager.getInstance(project).findServerConfigurations { it.isSupported(file, serverFeature, clientFeature) }) {
            val position = configuration.positionEncoding.offsetToPosition(editor.document, editor.caretModel.offset)
            val item = runBlocking { prepare(configuration, DocumentUris.asIdentifier(configuration.uriFromClient(file)), position) } ?: continue
            return LanguageServerHierarchyTarget(psiFile, configuration, item)
        }
        return null
    }

    override fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser = object : HierarchyBrowser {
        override fun createHierarchyTreeStructure(type: String, psiElement: PsiElement): HierarchyTreeStructure? {
            psiElement as LanguageServerHierarchyTarget
            return createTree(type, psiElement, LanguageServerHierarchyNodeDescriptor(psiElement.project, null, psiElement.item, true))
        }
    }

    override fun browserActivated(hierarchyBrowser: HierarchyBrowser) {}

    protected val LanguageServerHierarchyTarget.server get() = (configuration as ServerSession<*>).suspendingServer
}

internal class LanguageServerTypeHierarchyProvider :
    LanguageServerHierarchyProvider(ServerFeatures.TextDocument.typeHierarchy, ClientFeatures.TextDocument.typeHierarchy) {
    override suspend fun prepare(configuration: LanguageServerConfiguration<*>, document: TextDocumentIdentifier, position: Position) =
        configuration.sendRequestAsync { PrepareTypeHierarchyFunction(document, position)(it) }?.firstOrNull()
            ?.let { TypeHierarchyItemAdapter(configuration.id, it) }

    override fun createTree(type: String, target: LanguageServerHierarchyTarget, base: LanguageServerHierarchyNodeDescriptor): HierarchyTreeStructure? {
        val support = LanguageServerTypeHierarchySupport(target.configuration.id, target.server)
        return when (type) {
            TypeHierarchyBrowserBase.SUPERTYPES_HIERARCHY_TYPE -> SupertypesTreeStructure(target.project, target.configuration, support, base)
            TypeHierarchyBrowserBase.SUBTYPES_HIERARCHY_TYPE -> SubtypesTreeStructure(target.project, target.configuration, support, base)
            else -> null
        }
    }
}

internal class LanguageServerCallHierarchyProvider :
    LanguageServerHierarchyProvider(ServerFeatures.TextDocument.callHierarchy, ClientFeatures.TextDocument.callHierarchy) {
    override suspend fun prepare(configuration: LanguageServerConfiguration<*>, document: TextDocumentIdentifier, position: Position) =
        configuration.sendRequestAsync { it.textDocumentService.prepareCallHierarchy(CallHierarchyPrepareParams(document, position)) }
            ?.firstOrNull()?.let { CallHierarchyItemAdapter(configuration.id, it) }

    override fun createTree(type: String, target: LanguageServerHierarchyTarget, base: LanguageServerHierarchyNodeDescriptor): HierarchyTreeStructure? {
        val support = LanguageServerCallHierarchySupport(target.configuration.id, target.server)
        return when (type) {
            CallHierarchyBrowserBase.CALLER_TYPE -> CallerTreeStructure(target.project, target.configuration, support, base)
            CallHierarchyBrowserBase.CALLEE_TYPE -> CalleeTreeStructure(target.project, target.configuration, support, base)
            else -> null
        }
    }
}
