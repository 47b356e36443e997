/*
 * Checks that opening, editing, saving and closing a document reach the demo server, and that a
 * file the server does not serve is never sent. The server's workspace/symbol answers show which
 * documents it currently holds.
 */
package dev.ide.lsp.features

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import dev.ide.lsp.impl.ServerSession
import dev.ide.lsp.testFramework.*
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DocumentSyncTest {
    private fun DemoProject.serverSymbols(query: String): List<String> = runBlocking {
        // The demo server answers with the right side of the Either, a symbol list; the !! fails
        // the test if the request gives null.
        configuration().sendRequestAsync { it.workspaceService.symbol(WorkspaceSymbolParams(query)) }!!.right.map { it.name }
    }

    @Test
    fun openEditSaveAndCloseReachTheServer() = DemoProject(mapOf("a.demo" to "class Alpha\n")).use { demo ->
        assertEquals(emptyList<String>(), demo.serverSymbols("Alpha"))
        val editor = demo.openEditor("a.demo")
        assertEquals(listOf("Alpha"), demo.serverSymbols("Alpha"))

        demo.edit(editor) { it.replaceString(it.textLength, it.textLength, "class Beta\n") }
        assertEquals(listOf("Beta"), demo.serverSymbols("Beta"))

        onEdt { FileDocumentManager.getInstance().saveAllDocuments() }
        // willSave only shows up in the server's log, which arrives later, hence the wait.
        waitFor(what = "willSave") { demo.logs.firstOrNull { it == "willSave a.demo" } }

        onEdt { FileEditorManager.getInstance(demo.project).closeFile(demo.file("a.demo")) }
        // After the close, the server no longer finds Alpha.
        assertEquals(emptyList<String>(), demo.serverSymbols("Alpha"))
    }

    @Test
    fun fileTheServerDoesNotServeIsNotSent() = DemoProject(mapOf("a.txt" to "class Gamma\n")).use { demo ->
        demo.openEditor("a.txt")
        val configuration = demo.configuration() as ServerSession<*>
        // a.txt fails DemoServerDescriptor.isSupported, so the client does not manage it.
        assertFalse(configuration.client.isManaged(configuration.uriFromClient(demo.file("a.txt"))))
        assertEquals(emptyList<String>(), demo.serverSymbols("Gamma"))
    }
}
