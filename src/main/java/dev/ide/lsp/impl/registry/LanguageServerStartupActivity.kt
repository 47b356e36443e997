package dev.ide.lsp.impl.registry

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import dev.j_a.ide.lsp.api.LanguageServerSupport

/** Starts the language servers of every registered support when a project opens. */
internal class LanguageServerStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        val actions = ProjectActions(project)
        for (support in LanguageServerSupport.EP_NAME.extensionList) {
            actions.registerSupport(support)
        }
    }
}
