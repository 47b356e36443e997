/*
 * Tests the server life cycle. Opening a DemoProject starts the demo server, and initialize yields
 * server info, position encoding and feature support. Closing the project ends the process and
 * leaves the manager with no configurations. A support whose command cannot run is still
 * registered, and its failure is reported in a notification.
 */
package dev.ide.lsp.impl

import dev.ide.lsp.impl.registry.ProjectActions
import dev.ide.lsp.testFramework.DemoProject
import dev.ide.lsp.testFramework.notifications
import dev.ide.lsp.testFramework.DemoServerDescriptor
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LanguageServerManager2Test {
    @Test
    fun startupStartsServerAndProjectCloseStopsIt() {
        val demo = DemoProject(mapOf("a.demo" to "class Circle : Shape\n"))
        // use closes the project when the block ends, so the checks after it see the shutdown.
        val configuration = demo.use {
            val configuration = it.configuration() as ServerSession<*>
            assertEquals("demo-language-server", configuration.serverInfo?.name)
            // UTF-16 is expected here even though utf-8 and utf-32 are announced too.
            assertEquals(PositionEncoding.Utf16, configuration.positionEncoding)
            assertTrue(configuration.isSupported(it.file("a.demo"), ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename))
            assertTrue(configuration.process.isAlive)
            configuration
        }
        // waitFor gives false if the process is still alive after 10 seconds.
        assertTrue(configuration.process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS))
        assertTrue(LanguageServerManager.getInstance(demo.project).serverConfigurations().isEmpty())
    }

    @Test
    fun serverThatCannotStartIsReported() {
        // Subscribed before the project opens, so notifications raised during registration are
        // captured.
        val notifications = notifications()
        DemoProject(emptyMap()).use { demo ->
            val broken = object : LanguageServerSupport() {
                // This path does not exist, so the server process cannot start.
                override val descriptor: LanguageServerDescriptor<*> = DemoServerDescriptor(this, listOf("/nonexistent/language-server"), "broken")
            }
            runBlocking { ProjectActions(demo.project).registerSupport(broken) }
            assertEquals(1, LanguageServerManager.getInstance(demo.project).serverConfigurations().size)
            // The notification names the command that failed.
            assertTrue(notifications.any { it.content.contains("/nonexistent/language-server") })
        }
    }
}
