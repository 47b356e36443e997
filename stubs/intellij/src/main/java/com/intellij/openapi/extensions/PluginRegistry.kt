// Stand-in for the IntelliJ Platform: reads every META-INF/plugin.xml on the class path once (extensions, services, listeners).
package com.intellij.openapi.extensions

import com.intellij.openapi.diagnostic.Logger
import org.w3c.dom.Element
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

internal object PluginRegistry {
    class Service(val key: String, val implementation: String)
    class Listener(val className: String, val topic: String)
    private class Extension(val point: String, val implementation: String)

    private class Descriptors {
        val extensions = ArrayList<Extension>()
        val appServices = ArrayList<Service>()
        val projectServices = ArrayList<Service>()
        val appListeners = ArrayList<Listener>()
        val projectListeners = ArrayList<Listener>()
    }

    private val LOG = Logger.getInstance(PluginRegistry::class.java)
    private val loader: ClassLoader by lazy { Thread.currentThread().contextClassLoader ?: PluginRegistry::class.java.classLoader }
    private val descriptors: Descriptors by lazy { load() }
    private val instances = ConcurrentHashMap<String, List<Any>>()

    val appServices: List<Service> get() = descriptors.appServices
    val projectServices: List<Service> get() = descriptors.projectServices
    val appListeners: List<Listener> get() = descriptors.appListeners
    val projectListeners: List<Listener> get() = descriptors.projectListeners

    fun extensions(point: String): List<Any> = instances[point] ?: synchronized(this) {
        instances[point] ?: descriptors.extensions.filter { it.point == point }.mapNotNull { extension ->
            try {
                instantiate(extension.implementation)
            } catch (e: Exception) {
                LOG.error("Cannot create extension ${extension.implementation} of $point", e)
                null
            }
        }.also { instances[point] = it }
    }

    /** A Kotlin object's INSTANCE, else a new instance through the constructor taking the most of [available]. */
    fun instantiate(className: String, vararg available: Any): Any {
        val cl = Class.forName(className, true, loader)
        val instanceField = try { cl.getDeclaredField("INSTANCE") } catch (e: NoSuchFieldException) { null }
        if (instanceField != null && Modifier.isStatic(instanceField.modifiers) && instanceField.type == cl) {
            instanceField.isAccessible = true
            return instanceField.get(null)
        }
        val constructor = cl.declaredConstructors
            .filter { c -> c.parameterTypes.all { type -> available.any(type::isInstance) } }
            .maxByOrNull { it.parameterCount }
            ?: throw IllegalStateException("$className has no constructor taking ${available.map { it.javaClass.simpleName }}")
        constructor.isAccessible = true
        try {
            return constructor.newInstance(*constructor.parameterTypes.map { type -> available.first(type::isInstance) }.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    private fun load(): Descriptors {
        val result = Descriptors()
        for (url in loader.getResources("META-INF/plugin.xml")) {
            LOG.debug("Loading $url")
            val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
            for (section in root.childElements()) when (section.tagName) {
                "extensions" -> {
                    val namespace = section.getAttribute("defaultExtensionNs")
                    for (element in section.childElements()) {
                        if (namespace == "com.intellij" && element.tagName in setOf("applicationService", "projectService")) {
                            val implementation = element.getAttribute("serviceImplementation")
                            val service = Service(element.getAttribute("serviceInterface").ifEmpty { implementation }, implementation)
                            if (element.tagName == "applicationService") result.appServices += service else result.projectServices += service
                            continue
                        }
                        val implementation = listOf("implementation", "implementationClass", "instance")
                            .map(element::getAttribute).firstOrNull { it.isNotEmpty() } ?: continue
                        result.extensions += Extension("$namespace.${element.tagName}", implementation)
                    }
                }
                "applicationListeners", "projectListeners" -> {
                    val listeners = section.childElements().filter { it.tagName == "listener" }
                        .map { Listener(it.getAttribute("class"), it.getAttribute("topic")) }
                    if (section.tagName == "applicationListeners") result.appListeners += listeners else result.projectListeners += listeners
                }
            }
        }
        return result
    }

    private fun Element.childElements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
}
