package dev.ide.lsp.impl.registry

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerSupport

/** What the plugin does for a project when it opens: registers each language server support and starts its server. */
internal class ProjectActions(private val project: Project) {
    fun project(): Project = project

    suspend fun registerSupport(support: LanguageServerSupport) {
        RegisterLanguageServerSupportAction(this, support)()
    }
}
