package dev.j_a.ide.lsp

import com.intellij.openapi.util.Key

/** Creates user-data keys whose names are unique to this plugin. */
internal object PluginKey {
    fun <T> create(name: String): Key<T> = Key.create(UniquePluginId.create(name))
}
