// Stand-in for the IntelliJ Platform: lazily created services of the application or of a project.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.PluginRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import java.util.concurrent.ConcurrentHashMap

internal class ServiceContainer(
    private val owner: Disposable,
    private val project: Project?,
    private val parentScope: CoroutineScope,
    private val declarations: () -> List<PluginRegistry.Service>,
) {
    private val instances = ConcurrentHashMap<String, Any>()

    fun <T> getService(serviceClass: Class<T>): T {
        instances[serviceClass.name]?.let { return serviceClass.cast(it) }
        synchronized(this) {
            instances[serviceClass.name]?.let { return serviceClass.cast(it) }
            val declaration = declarations().firstOrNull { it.key == serviceClass.name }
                ?: throw IllegalStateException("Service ${serviceClass.name} is not registered in any plugin.xml")
            val scope = CoroutineScope(SupervisorJob(parentScope.coroutineContext.job) + Dispatchers.Default + CoroutineName(declaration.implementation))
            val instance = PluginRegistry.instantiate(declaration.implementation, *listOfNotNull(project, scope).toTypedArray())
            if (instance is Disposable) Disposer.register(owner, instance)
            instances[serviceClass.name] = instance
            return serviceClass.cast(instance)
        }
    }
}
