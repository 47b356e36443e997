package dev.j_a.ide.lsp.lsp4j

import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.atomic.AtomicInteger

/** Hands out the client's own progress tokens (work done and partial results), one number after the other. */
class IntWorkDoneSequence {
    private val counter = AtomicInteger()

    fun next(): Either<String, Int> = Either.forRight(counter.incrementAndGet())
}
