/*
 * Records which supports each project has registered, and starts a support's server the first time
 * it is registered with prepare set.
 */
package dev.j_a.ide.lsp.api.registry

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.LanguageServerManager2
import dev.ide.lsp.impl.ServerHandle
import dev.ide.lsp.impl.serverStart
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import java.util.WeakHashMap

class LanguageServerSupportRegistry {
    /**
     * Weak keys let a closed project's set be dropped once nothing else holds the project.
     */
    private val supports = WeakHashMap<Project, MutableSet<LanguageServerSupport>>()

    suspend fun registerAndPrepareIfNeeded(project: Project, support: LanguageServerSupport, prepare: Boolean) {
        // add returns true only for a new support, so repeat registrations never call serverStart
        // again; the lock guards the map, which has no locking of its own.
        if (synchronized(supports) { supports.getOrPut(project) { HashSet() }.add(support) } && prepare) {
            (LanguageServerManager.getInstance(project) as LanguageServerManager2).serverStart(listOf(ServerHandle(support.descriptor, running = true)))
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): LanguageServerSupportRegistry = ApplicationManager.getApplication().getService(LanguageServerSupportRegistry::class.java)
    }
}
