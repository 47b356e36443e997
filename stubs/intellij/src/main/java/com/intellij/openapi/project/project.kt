// Stand-in for the IntelliJ Platform: projects.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.*
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.*
import com.intellij.platform.ide.progress.runBlockingPumpingEdt
import com.intellij.psi.PsiManager
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.*
import java.nio.file.*
import java.util.concurrent.CopyOnWriteArrayList

class Project internal constructor(val name: String, val basePath: String?) : UserDataHolderBase(), Disposable {
  private val services = Services(this)
  internal val fileEditorManager by lazy { FileEditorManager(this) }
  internal val psiManager by lazy { PsiManager(this) }
  val messageBus = MessageBus(this)

  @Volatile var isDisposed = false
    private set

  fun <T> getService(serviceClass: Class<T>) = services.get(serviceClass)

  /** After the Disposer children, services among them. */
  override fun dispose() {
    isDisposed = true
    services.scope.cancel()
    messageBus.connections.clear()
  }
}

interface DumbAware

object ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()
  val openProjects get() = projects.toTypedArray()
  fun getInstance() = this

  /** Runs the postStartupActivity extensions. */
  fun loadAndOpenProject(path: String): Project? {
    val folder = runCatching { Path.of(path).toAbsolutePath().normalize() }.getOrNull()?.takeIf(Files::isDirectory) ?: return null
    val project = Project("${folder.fileName ?: folder}", "$folder".replace('\\', '/'))
    projects += project
    for (activity in ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").extensionList) {
      // Each activity runs to completion, in turn, before the project is returned, where the
      // platform runs them asynchronously after the project opens.
      runCatching { runBlockingPumpingEdt(Dispatchers.Default) { activity.execute(project) } }
        .onFailure { Logger.getInstance(javaClass).error("$activity failed", it) }
    }
    return project
  }

  fun closeAndDispose(project: Project): Boolean {
    if (!projects.remove(project)) return false
    Disposer.dispose(project)
    return true
  }
}
