/*
 * Extension that passes the server handle list straight to processServers.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

internal suspend fun LanguageServerManager2.serverStart(
    servers: List<ServerHandle<LanguageServer>>,
): Unit = processServers(servers)
