package dev.j_a.ide.lsp4j

import com.intellij.openapi.diagnostic.Logger

/** Runs a block and logs what it throws instead of passing it on. */
internal object RunSafely {
    private val LOG = Logger.getInstance(RunSafely::class.java)

    fun log(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            LOG.warn(e.message ?: e.toString(), e)
        }
    }
}
