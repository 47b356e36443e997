package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

/** One server of a project and the state [LanguageServerManager2.processServers] brings it to: [running] or stopped. */
internal class ServerHandle<T : LanguageServer>(val descriptor: LanguageServerDescriptor<out T>, val running: Boolean)
