package dev.ide.lsp.impl

import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

// Closes the result channel when the request fails, then rethrows the failure.
internal suspend fun partialResult(
    function: suspend (PartialResultParams) -> Any?,
    params: PartialResultParams,
    channel: Channel<*>,
) {
    try {
        function(params)
    } catch (e: Throwable) {
        channel.close()
        throw e
    }
}
