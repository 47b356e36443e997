package dev.j_a.ide.lsp.api.features.hierarchy

/** An item of a type or call hierarchy, as one server gave it. */
interface LanguageServerHierarchyItem {
    /** The id of the server configuration that gave the item. */
    val configurationId: String
    val name: String
    val detail: String?
    val uri: String
}
