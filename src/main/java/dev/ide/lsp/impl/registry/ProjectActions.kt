/*
 * At project startup, registers every LanguageServerSupport from the extension point, one after
 * another in extension-list order. Each is registered through a
 * RegisterLanguageServerSupportAction bound to that project.
 */
package dev.ide.lsp.impl.registry

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import dev.j_a.ide.lsp.api.LanguageServerSupport

internal class ProjectActions(private val project: Project) {
    fun project() = project
    /**
     * Creates the action and invokes it at once, suspending until it returns.
     */
    suspend fun registerSupport(support: LanguageServerSupport) = RegisterLanguageServerSupportAction(this, support)()
}

internal class LanguageServerStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) = ProjectActions(project).run { LanguageServerSupport.EP_NAME.extensionList.forEach { registerSupport(it) } }
}
