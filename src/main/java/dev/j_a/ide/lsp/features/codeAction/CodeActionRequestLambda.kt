/*
 * Sends one code-action request for fixed parameters to a language server and suspends until the
 * reply comes. Any exception becomes a null result, so callers never see request errors.
 */
package dev.j_a.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.api.LanguageServerConfiguration

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal class CodeActionRequestLambda(
    private val configuration: LanguageServerConfiguration<*>,
    private val params: CodeActionParams,
) {
    /**
     * The reply mixes plain commands and full code actions; null stands for either no reply or a
     * failed request.
     */
    suspend operator fun invoke(): List<Either<Command, CodeAction?>?>? {
        return try {
            configuration.sendRequestAsync { it.textDocumentService.codeAction(params) }
        } catch (e: Exception) {
            // Request failures are only logged; callers get no actions
            configuration.logger.debug(e)
            null
        }
    }
}
