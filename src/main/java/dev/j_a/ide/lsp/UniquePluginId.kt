package dev.j_a.ide.lsp

/** Prefixes an id with the plugin's own namespace, so that it cannot clash with ids of other plugins. */
internal object UniquePluginId {
    private const val PREFIX = "dev.j_a.ide.lsp."

    fun create(name: String): String = PREFIX + name
}
