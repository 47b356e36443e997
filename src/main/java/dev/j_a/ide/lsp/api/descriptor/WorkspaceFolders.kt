package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.WorkspaceFolder

/** The folders of a project that the server works on; by default the project's base folder. */
open class WorkspaceFolders {
    open fun findWorkspaceFolders(project: Project): List<LanguageServerWorkspaceFolder> =
        listOfNotNull(project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) })
            .map { LanguageServerWorkspaceFolder(it) }

    class LanguageServerWorkspaceFolder(val folder: VirtualFile) {
        fun asWorkspaceFolder(configuration: LanguageServerConfiguration<*>): WorkspaceFolder? =
            if (folder.isValid) WorkspaceFolder(configuration.uriFromClient(folder).serverUri, folder.name) else null
    }
}
