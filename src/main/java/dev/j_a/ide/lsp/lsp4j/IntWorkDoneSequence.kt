/*
 * Hands out integer work-done tokens 1, 2, 3 and so on, atomically across threads.
 */
package dev.j_a.ide.lsp.lsp4j

import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.atomic.AtomicInteger

class IntWorkDoneSequence {
    private val counter = AtomicInteger()

    fun next(): Either<String, Int> = Either.forRight(counter.incrementAndGet())
}
