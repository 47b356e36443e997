package dev.j_a.ide.lsp.kotlin.services.adapters

import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Told when the server cancels one of its own requests to the client ($/cancelRequest). */
interface CancellationListener {
    fun requestCancelled(either: Either<String, Int>)
}
