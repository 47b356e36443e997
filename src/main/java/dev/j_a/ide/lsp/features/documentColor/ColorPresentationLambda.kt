/*
 * Wraps an LSP color presentation request as a suspend function object that, when invoked, asks
 * the server how the chosen color could be written at a stored color range.
 */
package dev.j_a.ide.lsp.features.documentColor

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import java.awt.Color
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.ColorPresentation
import org.eclipse.lsp4j.ColorPresentationParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class ColorPresentationLambda(
  private val textDocument: TextDocumentIdentifier,
  private val color: Color,
  private val colorInformation: ColorInformation,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<@JvmWildcard ColorPresentation> {

  override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<@JvmWildcard ColorPresentation> {
    // The AWT color is converted to the LSP color model, and only the range of colorInformation is
    // sent, not its original color.
    val params = ColorPresentationParams(textDocument, color.toLspColor(), colorInformation.range)

    return server.textDocumentService.colorPresentation(params)
  }
}
