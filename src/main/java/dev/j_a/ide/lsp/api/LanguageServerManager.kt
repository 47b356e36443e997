package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project

/** The language servers running for a project. */
abstract class LanguageServerManager {
    abstract fun serverConfigurations(): List<LanguageServerConfiguration<*>>

    fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>> =
        serverConfigurations().filter(predicate)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)
    }
}
