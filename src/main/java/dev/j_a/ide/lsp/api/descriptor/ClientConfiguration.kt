package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import org.eclipse.lsp4j.ConfigurationItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The settings the client hands to its server, by configuration section. */
open class ClientConfiguration {
    private val sections = ConcurrentHashMap<String, Any>()
    private val listeners = CopyOnWriteArrayList<(Any?) -> Unit>()

    open fun getConfigurationValue(item: ConfigurationItem): Any? = item.section?.let { sections[it] }

    /** Changes one section and tells the listeners, with the changed settings. */
    fun setConfigurationValue(section: String, value: Any?) {
        if (value == null) sections.remove(section) else sections[section] = value
        listeners.forEach { it(mapOf(section to value)) }
    }

    fun addConfigurationListener(parentDisposable: Disposable, listener: (Any?) -> Unit) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
}
