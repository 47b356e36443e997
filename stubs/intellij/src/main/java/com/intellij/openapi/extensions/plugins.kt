// Stand-in for the IntelliJ Platform: what plugin.xml files declare.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.*
import org.w3c.dom.Element
import java.lang.reflect.InvocationTargetException
import javax.xml.parsers.DocumentBuilderFactory

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList get() = PluginRegistry.extensions(name) as List<T>

  companion object {
    fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}

/** [kind]: an extension point or listeners section; [key]: a service interface or topic. */
internal class Declaration(val kind: String, val key: String, val implementation: String)

internal object PluginRegistry {
  private val LOG = Logger.getInstance(PluginRegistry::class.java)
  private val loader = javaClass.classLoader
  private val extensions = HashMap<String, List<Any>>()
  private val all by lazy {
    // Only the top-level sections of each META-INF/plugin.xml on this class loader are read;
    // depends and xi:include are not followed as the platform does.
    loader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement.children().flatMap { section ->
        section.children().mapNotNull { e ->
          val impl = listOf("implementation", "implementationClass", "serviceImplementation", "class")
            .map(e::getAttribute).firstOrNull { it.isNotEmpty() } ?: return@mapNotNull null
          if (section.tagName != "extensions") Declaration(section.tagName, e.getAttribute("topic"), impl)
          else Declaration(section.getAttribute("defaultExtensionNs") + "." + e.tagName, e.getAttribute("serviceInterface").ifEmpty { impl }, impl)
        }
      }
    }
  }

  fun declarations(kind: String) = all.filter { it.kind == kind }

  /** Failures are logged and skipped. */
  fun create(kind: String, vararg available: Any) = declarations(kind).mapNotNull {
    runCatching { it.key to instantiate(it.implementation, *available) }.onFailure { e -> LOG.error("Cannot create $kind", e) }.getOrNull()
  }

  @Synchronized
  fun extensions(point: String) = extensions.getOrPut(point) { create(point).map { it.second } }

  /** A Kotlin object, or built with the most of [available]. */
  fun instantiate(className: String, vararg available: Any): Any {
    val cl = Class.forName(className, true, loader)
    cl.declaredFields.find { it.name == "INSTANCE" && it.type == cl }?.let {
      it.isAccessible = true
      return it.get(null)
    }
    val constructor = cl.declaredConstructors.filter { it.parameterTypes.all { type -> available.any(type::isInstance) } }.maxBy { it.parameterCount }
    constructor.isAccessible = true
    try {
      return constructor.newInstance(*constructor.parameterTypes.map { type -> available.first(type::isInstance) }.toTypedArray())
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  private fun Element.children() = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
}

internal class Services(private val project: Project?) {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val instances = HashMap<String, Any>()

  @Synchronized
  fun <T> get(serviceClass: Class<T>): T = serviceClass.cast(instances.getOrPut(serviceClass.name) {
    val kind = if (project == null) "com.intellij.applicationService" else "com.intellij.projectService"
    // An undeclared service throws IllegalStateException here, where the platform's getService
    // returns null.
    val declaration = PluginRegistry.declarations(kind).find { it.key == serviceClass.name } ?: error("${serviceClass.name} is no service")
    PluginRegistry.instantiate(declaration.implementation, *listOfNotNull(project, scope).toTypedArray())
      .also { if (project != null && it is Disposable) Disposer.register(project, it) }
  })
}
