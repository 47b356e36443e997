/*
 * Runs a block and logs any Exception as a warning instead of rethrowing it; Errors still
 * propagate.
 */
package dev.j_a.ide.lsp4j

import com.intellij.openapi.diagnostic.Logger

internal object RunSafely {
    fun log(block: () -> Unit) = try {
        block()
    } catch (e: Exception) {
        Logger.getInstance(RunSafely::class.java).warn(e.message ?: e.toString(), e)
    }
}
