// Stand-in: a small LSP server for the toy "demo" language, used by the tests and the example.
// This file starts it over standard input and output; only the protocol goes to stdout.
package dev.demo.server

import org.eclipse.lsp4j.launch.LSPLauncher
import kotlin.system.exitProcess

fun main() {
    val protocol = System.out
    System.setOut(System.err) // anything printed by accident must not corrupt the protocol stream
    val server = DemoLanguageServer()
    val launcher = LSPLauncher.createServerLauncher(server, System.`in`, protocol)
    server.connect(launcher.remoteProxy)
    runCatching { launcher.startListening().get() }
    exitProcess(0) // the client closed the stream without `exit`
}
