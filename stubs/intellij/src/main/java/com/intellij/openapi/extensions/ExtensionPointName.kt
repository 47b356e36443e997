// Stand-in for the IntelliJ Platform: names an extension point whose extensions come from plugin.xml files.
package com.intellij.openapi.extensions

class ExtensionPointName<T : Any>(val name: String) {
    /** Instances of the point's extensions, in the order of the plugin.xml files; created once. */
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T> get() = PluginRegistry.extensions(name) as List<T>

    override fun toString() = name

    companion object {
        @JvmStatic
        fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
    }
}
