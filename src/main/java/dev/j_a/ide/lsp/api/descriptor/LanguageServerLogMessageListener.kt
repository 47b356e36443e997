package dev.j_a.ide.lsp.api.descriptor

import com.intellij.util.messages.Topic
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams

/** Receives what servers log with window/logMessage and $/logTrace. */
interface LanguageServerLogMessageListener {
    fun logMessage(params: MessageParams) {}

    fun logTraceMessage(params: LogTraceParams) {}

    companion object {
        @JvmField
        val TOPIC: Topic<LanguageServerLogMessageListener> =
            Topic.create("language server log messages", LanguageServerLogMessageListener::class.java)
    }
}
