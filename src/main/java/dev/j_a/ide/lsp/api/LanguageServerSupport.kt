package dev.j_a.ide.lsp.api

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/** What a plugin registers to bring a language server into the IDE: the descriptor of its server and its logger. */
abstract class LanguageServerSupport {
    open val logger: Logger = Logger.getInstance(javaClass)

    abstract val descriptor: LanguageServerDescriptor<*>

    companion object {
        @JvmField
        val EP_NAME: ExtensionPointName<LanguageServerSupport> = ExtensionPointName.create("dev.j_a.ide.lsp.serverSupport")
    }
}
