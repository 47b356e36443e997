package dev.j_a.ide.lsp.api.registry

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.LanguageServerManager2
import dev.ide.lsp.impl.ServerHandle
import dev.ide.lsp.impl.serverStart
import dev.j_a.ide.lsp.api.LanguageServerSupport
import java.util.Collections
import java.util.WeakHashMap

/** Knows the language server supports of each project and starts their servers. */
class LanguageServerSupportRegistry {
    private val supports = Collections.synchronizedMap(WeakHashMap<Project, MutableSet<LanguageServerSupport>>())

    /** Registers [support] for [project] once; with [prepare], starts its server the first time. */
    suspend fun registerAndPrepareIfNeeded(project: Project, support: LanguageServerSupport, prepare: Boolean) {
        val added = supports.getOrPut(project) { Collections.synchronizedSet(LinkedHashSet()) }.add(support)
        if (added && prepare) {
            LanguageServerManager2.getInstance(project).serverStart(listOf(ServerHandle(support.descriptor, running = true)))
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): LanguageServerSupportRegistry =
            ApplicationManager.getApplication().getService(LanguageServerSupportRegistry::class.java)
    }
}
