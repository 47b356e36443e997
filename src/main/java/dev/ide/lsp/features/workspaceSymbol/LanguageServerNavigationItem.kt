package dev.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.ItemPresentation
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.WorkspaceSymbol

/** A workspace symbol found by a server; navigating to it opens its file at its range, resolved first when the server gave a URI alone. */
internal class LanguageServerNavigationItem(
    private val configuration: LanguageServerConfiguration<*>,
    val symbol: WorkspaceSymbol,
) : NavigationItem {
    override val name: String get() = symbol.name

    override val presentation: ItemPresentation = object : ItemPresentation {
        override val presentableText: String get() = symbol.name
        override val locationString: String? get() = symbol.containerName
    }

    override fun canNavigate(): Boolean = true

    override fun canNavigateToSource(): Boolean = true

    override fun navigate(requestFocus: Boolean) {
        val project = configuration.project
        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n("workspaceSymbol.navigate", symbol.name)) {
            val range = ResolveServerRange(this@LanguageServerNavigationItem, symbol)()
            val uri = if (symbol.location.isLeft) symbol.location.left.uri else symbol.location.right.uri
            val file = VirtualFileManager.getInstance().findFileByUrl(configuration.uriFromServer(uri).clientUri) ?: return@runWithModalProgressBlocking
            withContext(Dispatchers.EDT) {
                val document = FileDocumentManager.getInstance().getDocument(file) ?: return@withContext
                val offset = configuration.positionEncoding.positionToOffset(document, range.start)
                FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, offset), requestFocus)
            }
        }
    }

    suspend fun doResolveServerLocation(symbol: WorkspaceSymbol): Range {
        if (symbol.location.isLeft) return symbol.location.left.range
        val resolved = if (configuration.isSupported(null, ServerFeatures.Workspace.symbolResolve, null)) {
            configuration.sendRequestAsync { ResolveWorkspaceSymbolLocation(symbol).invoke(it) }
        } else {
            null
        }
        return resolved?.left?.range ?: Range(Position(0, 0), Position(0, 0))
    }
}
