package dev.ide.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** Collects the partial results sent for one request's token, parsed as [type], until the channel is closed. */
internal class ChannelHolder<T>(val scope: CoroutineScope, private val gson: Gson, private val type: Class<T>) {
    private val channel = Channel<T>(Channel.UNLIMITED)

    fun channel(): Channel<T> = channel

    suspend fun update(messages: JsonArray, client: LanguageServerClient) {
        for (message in messages) {
            try {
                channel.send(gson.fromJson(message, type))
            } catch (e: RuntimeException) {
                client.serverDescriptor.serverSupport.logger.warn("Cannot read partial result $message", e)
            }
        }
    }

    fun close() {
        channel.close()
    }
}
