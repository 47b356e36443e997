package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.junit.Assert.assertEquals
import org.junit.Test

/** The client capabilities as a server reads them: lsp4j's JSON of what the builder announces. */
class ClientCapabilitiesBuilderTest {
    private val json: JsonObject =
        MessageJsonHandler(emptyMap()).gson.toJsonTree(ClientCapabilitiesBuilder.createClientCapabilities()).asJsonObject

    private fun JsonObject.path(vararg names: String): JsonObject = names.fold(this) { node, name -> node.getAsJsonObject(name) }

    private fun JsonArray.strings(): List<String> = map { it.asString }

    private fun JsonArray.ints(): List<Int> = map { it.asInt }

    @Test
    fun announcesProtocolValues() {
        assertEquals(listOf("utf-16", "utf-8", "utf-32"), json.path("general").getAsJsonArray("positionEncodings").strings())

        val workspaceEdit = json.path("workspace", "workspaceEdit")
        assertEquals(listOf("create", "rename", "delete"), workspaceEdit.getAsJsonArray("resourceOperations").strings())
        assertEquals("abort", workspaceEdit.get("failureHandling").asString)

        val kinds = json.path("textDocument", "codeAction", "codeActionLiteralSupport", "codeActionKind").getAsJsonArray("valueSet").strings()
        assertEquals(
            setOf("", "quickfix", "refactor", "refactor.extract", "refactor.inline", "refactor.rewrite", "source", "source.organizeImports", "source.fixAll"),
            kinds.toSet(),
        )
        assertEquals(9, kinds.size)

        val formats = setOf("markdown", "plaintext")
        assertEquals(formats, json.path("textDocument", "hover").getAsJsonArray("contentFormat").strings().toSet())
        assertEquals(formats, json.path("textDocument", "completion", "completionItem").getAsJsonArray("documentationFormat").strings().toSet())
    }

    @Test
    fun announcesValueLists() {
        assertEquals((1..26).toList(), json.path("workspace", "symbol", "symbolKind").getAsJsonArray("valueSet").ints())
        assertEquals((1..26).toList(), json.path("textDocument", "documentSymbol", "symbolKind").getAsJsonArray("valueSet").ints())
        assertEquals(listOf(1), json.path("workspace", "symbol", "tagSupport").getAsJsonArray("valueSet").ints())
        assertEquals((1..25).toList(), json.path("textDocument", "completion", "completionItemKind").getAsJsonArray("valueSet").ints())
        assertEquals(listOf(1, 2), json.path("textDocument", "publishDiagnostics", "tagSupport").getAsJsonArray("valueSet").ints())

        val diagnostic = json.path("textDocument", "diagnostic")
        assertEquals(listOf(1, 2), diagnostic.path("tagSupport").getAsJsonArray("valueSet").ints())
        assertEquals(true, diagnostic.get("relatedInformation").asBoolean)

        val semanticTokens = json.path("textDocument", "semanticTokens")
        assertEquals(23, semanticTokens.getAsJsonArray("tokenTypes").size())
        assertEquals(listOf("namespace", "type", "class"), semanticTokens.getAsJsonArray("tokenTypes").strings().take(3))
        assertEquals(listOf("declaration", "definition", "readonly"), semanticTokens.getAsJsonArray("tokenModifiers").strings().take(3))
        assertEquals(listOf("relative"), semanticTokens.getAsJsonArray("formats").strings())
    }
}
