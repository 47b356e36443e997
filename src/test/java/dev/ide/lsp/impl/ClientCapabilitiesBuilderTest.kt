/*
 * Checks the capabilities as JSON through the values helper. The helper follows a dotted path of
 * object keys down to an array and turns each element into an Int if it is numeric, or a String
 * otherwise. One assertion style thus covers both numeric enum sets and string lists.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Test

/** The client capabilities as a server reads them: lsp4j's JSON of what the builder announces. */
class ClientCapabilitiesBuilderTest {
    /**
     * Serialized once per test instance, so both tests read the same tree.
     */
    private val json = lsp4jGson.toJsonTree(ClientCapabilitiesBuilder.createClientCapabilities())

    /**
     * For example, "general.positionEncodings" reads json["general"]["positionEncodings"]. A
     * missing key makes the next step throw instead of giving an empty list.
     */
    private fun values(path: String): List<Any> = path.split('.').fold(json) { node: JsonElement, name -> node.asJsonObject[name] }
        .asJsonArray.map { if (it.asJsonPrimitive.isNumber) it.asInt else it.asString }

    @Test
    fun announcesProtocolValues() {
        assertEquals(listOf("utf-16", "utf-8", "utf-32"), values("general.positionEncodings"))
        assertEquals(listOf("create", "rename", "delete"), values("workspace.workspaceEdit.resourceOperations"))
        // failureHandling is a single string, so it is read directly rather than through values.
        assertEquals("abort", json.asJsonObject["workspace"].asJsonObject["workspaceEdit"].asJsonObject["failureHandling"].asString)
        assertEquals(
            listOf("", "quickfix", "refactor", "refactor.extract", "refactor.inline", "refactor.rewrite", "source", "source.fixAll", "source.organizeImports"),
            values("textDocument.codeAction.codeActionLiteralSupport.codeActionKind.valueSet").map { it as String }.sorted(),
        )
        assertEquals(setOf("markdown", "plaintext"), values("textDocument.hover.contentFormat").toSet())
        assertEquals(setOf("markdown", "plaintext"), values("textDocument.completion.completionItem.documentationFormat").toSet())
    }

    @Test
    fun announcesValueLists() {
        // 1..26 is every SymbolKind the protocol defines; 1..25 below is every CompletionItemKind.
        assertEquals((1..26).toList(), values("workspace.symbol.symbolKind.valueSet"))
        assertEquals((1..26).toList(), values("textDocument.documentSymbol.symbolKind.valueSet"))
        assertEquals(listOf(1), values("workspace.symbol.tagSupport.valueSet"))
        assertEquals((1..25).toList(), values("textDocument.completion.completionItemKind.valueSet"))
        assertEquals(listOf(1, 2), values("textDocument.publishDiagnostics.tagSupport.valueSet"))
        assertEquals(listOf(1, 2), values("textDocument.diagnostic.tagSupport.valueSet"))
        // Only the count and the first three names are compared, which fixes how the list begins.
        assertEquals(23, values("textDocument.semanticTokens.tokenTypes").size)
        assertEquals(listOf("namespace", "type", "class"), values("textDocument.semanticTokens.tokenTypes").take(3))
        assertEquals(listOf("declaration", "definition", "readonly"), values("textDocument.semanticTokens.tokenModifiers").take(3))
        assertEquals(listOf("relative"), values("textDocument.semanticTokens.formats"))
    }
}
