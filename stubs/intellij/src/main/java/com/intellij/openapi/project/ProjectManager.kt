// Stand-in for the IntelliJ Platform: opens folders as projects (running the plugins' startup activities) and closes them.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginRegistry
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.platform.ide.progress.runBlockingPumpingEdt
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.cancellation.CancellationException

class ProjectManager private constructor() {
    private val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project> get() = projects.toTypedArray()

    /** Opens the folder at [path] as a project and runs every `com.intellij.postStartupActivity` in order; null if no such folder. */
    fun loadAndOpenProject(path: String): Project? {
        val folder = try { Path.of(path).toAbsolutePath().normalize() } catch (e: Exception) { return null }
        if (!Files.isDirectory(folder)) return null
        ApplicationManager.getApplication()
        val project = ProjectImpl(folder.fileName?.toString() ?: folder.toString(), folder.toString().replace('\\', '/'))
        projects += project
        for (activity in STARTUP_ACTIVITIES.extensionList) {
            try {
                runBlockingPumpingEdt(Dispatchers.Default) { activity.execute(project) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                LOG.error("Startup activity $activity failed", e)
            }
        }
        return project
    }

    /** Publishes projectClosing, disposes the project (its Disposer children, services, scopes), then publishes projectClosed. */
    fun closeAndDispose(project: Project): Boolean {
        if (project.isDisposed) return false
        val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ProjectCloseListener.TOPIC)
        publisher.projectClosing(project)
        projects.remove(project)
        Disposer.dispose(project)
        publisher.projectClosed(project)
        return true
    }

    companion object {
        private val LOG = Logger.getInstance(ProjectManager::class.java)
        private val STARTUP_ACTIVITIES = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity")
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance(): ProjectManager = instance
    }
}

internal class ProjectImpl(override val name: String, override val basePath: String) : UserDataHolderBase(), Project {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("Project $name"))
    private val services = ServiceContainer(this, this, scope) { PluginRegistry.projectServices }
    private val components = LinkedHashMap<Class<*>, Any>()
    @Volatile private var disposed = false

    override val isDisposed: Boolean get() = disposed
    override val messageBus = MessageBus(this, { PluginRegistry.projectListeners })
    override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

    /** The stand-in's own per-project managers (file editors, PSI). */
    fun <T : Any> component(componentClass: Class<T>, create: () -> T): T =
        synchronized(components) { componentClass.cast(components.getOrPut(componentClass, create)) }

    /** Runs after the Disposer children (services among them) are disposed. */
    override fun dispose() {
        disposed = true
        synchronized(components) { components.values.toList() }.filterIsInstance<Disposable>().forEach { it.dispose() }
        scope.cancel()
        messageBus.dispose()
    }

    override fun toString() = "Project(name=$name, basePath=$basePath)"
}
