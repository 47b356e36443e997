package dev.j_a.ide.lsp.api.uri

/**
 * A document's URI in both forms: [clientUri] as the IDE names the file,
 * [serverUri] as it is sent to and received from the language server.
 */
data class DocumentUri(val clientUri: String, val serverUri: String) {
    override fun toString(): String = serverUri
}
