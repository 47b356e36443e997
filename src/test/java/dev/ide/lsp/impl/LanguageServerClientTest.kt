/*
 * Tests what the demo server asks of the IDE. A quick fix runs a server command, after which the
 * server shows a message, selects text in the document and applies an edit. A dynamic registration
 * of didChangeConfiguration decides what isSupported returns. A changed client setting reaches the
 * server and raises the severity it reports. A work-done progress appears as a running indicator,
 * and a cancel of that indicator is sent back to the server.
 */
package dev.ide.lsp.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.progress.ProgressManager
import dev.ide.lsp.testFramework.*
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.UnregistrationParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the server asks of the IDE. */
class LanguageServerClientTest {
    @Test
    fun commandMakesTheServerShowMessageOpenDocumentAndEdit() = DemoProject(mapOf("a.demo" to "fun draw\nTODO\n")).use { demo ->
        val notifications = notifications()
        val editor = demo.openEditor("a.demo", offset = 12)
        val fix = waitFor(what = "annotation") { demo.annotate(editor, "a.demo").singleOrNull() }.fixes.single { it.text == "Show demo info" }
        onEdt { fix.invoke(demo.project, editor, demo.psiFile("a.demo")) }

        assertEquals("Demo info for a.demo", notifications.single { it.title == "demo-language-server" }.content)
        // The selection from 4 to 8 covers "draw".
        assertEquals(4 to 8, editor.selectionModel.selectionStart to editor.selectionModel.selectionEnd)
        // The server's edit arrives asynchronously, so the final text is polled.
        waitFor(what = "applied edit") { editor.document.text.takeIf { it == "fun draw\nTODO\nfun info\n" } }
        // use returns the block's last value, and Unit keeps the test function's return type Unit,
        // which JUnit requires.
        Unit
    }

    @Test
    fun registrationsDecideSupportAndConfigurationChangesReachTheServer() = DemoProject(mapOf("a.demo" to "TODO\n")).use { demo ->
        val configuration = demo.configuration() as ServerSession<*>
        val feature = ServerFeatures.Workspace.didChangeConfiguration
        // The registration comes from the server after start. takeIf turns false into null, so
        // waitFor keeps polling.
        waitFor(what = "registration") { configuration.isSupported(null, feature, ClientFeatures.Workspace.didChangeConfiguration).takeIf { it } }

        val editor = demo.openEditor("a.demo")
        // Changing the client configuration sends didChangeConfiguration; the server logs the JSON
        // it received.
        configuration.descriptor.clientConfiguration.setConfigurationValue("demo", mapOf("todoSeverity" to "error"))
        waitFor(what = "configuration change") { demo.logs.firstOrNull { it == "configuration changed: {\"demo\":{\"todoSeverity\":\"error\"}}" } }
        waitFor(what = "error severity") { demo.annotate(editor, "a.demo").singleOrNull()?.takeIf { it.severity == HighlightSeverity.ERROR } }

        // Unregistering by id "demo-config" and the method withdraws the dynamic registration, so
        // support is no longer claimed.
        runBlocking { configuration.client.unregisterCapability(UnregistrationParams(listOf(Unregistration("demo-config", feature.method)))) }
        assertFalse(configuration.isSupported(null, feature, null))
    }

    @Test
    fun workDoneProgressIsShownAndAUserCancelReachesTheServer() = DemoProject(emptyMap()).use { demo ->
        val (title, indicator) = waitFor(what = "progress report") { ProgressManager.getInstance().runningIndicators().firstOrNull { it.second.fraction == 0.5 } }
        assertEquals("Indexing", title)
        assertEquals("Indexing 0 documents", indicator.text2)
        // Cancelling as a user would makes the client send a cancel for the progress token, which
        // the server logs with the token.
        indicator.cancel()
        val cancelled = waitFor(what = "cancel") { demo.logs.firstOrNull { it.startsWith("progress cancelled: ") } }
        assertTrue(cancelled.endsWith("demo-indexing-1"))
        // The indicator leaves the running list once the progress ends.
        waitFor(what = "progress end") { ProgressManager.getInstance().runningIndicators().none { it.second === indicator }.takeIf { it } }
        Unit
    }
}
