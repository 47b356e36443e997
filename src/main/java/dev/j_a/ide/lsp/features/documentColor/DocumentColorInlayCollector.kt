/*
 * Adds a colour swatch inlay at the start of each colour range that a supporting server reports
 * for the file. Clicking a swatch opens a colour chooser and asks the same server how to write the
 * chosen colour. Its first presentation is then applied as edits in one write command.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.FactoryInlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.ColorChooser
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle.i18n
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import java.awt.Color

/** A swatch before each document colour; a click picks a new one. */
internal class DocumentColorInlayCollector(editor: Editor) : FactoryInlayHintsCollector(editor) {
    override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
        // Only the file element does any work; the false returned at the end stops the collector
        // from visiting children, since one pass covers the whole file.
        val file = (element as? PsiFile)?.virtualFile ?: return true
        // The swatch is three quarters of the line height and centred: a 20-pixel line gives a
        // 15-pixel swatch offset by 2.
        val size = editor.lineHeight * 3 / 4
        val title = i18n("documentColor.choose")
        for (configuration in LanguageServerManager.getInstance(element.project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.documentColor, ClientFeatures.TextDocument.documentColor)
        }) {
            val textDocument = TextDocumentIdentifier(configuration.uriFromClient(file).serverUri)
            // Each request blocks the collecting thread; a null result adds no swatches.
            for (info in runBlocking { configuration.sendRequestAsync { it.textDocumentService.documentColor(DocumentColorParams(textDocument)) } }.orEmpty()) {
                // LSP colour components are floats from 0 to 1, which this Color constructor takes
                // directly.
                val color = info.color.run { Color(red.toFloat(), green.toFloat(), blue.toFloat(), alpha.toFloat()) }
                val presentation = factory.onClick(ColorInlayPresentation(color, size, (editor.lineHeight - size) / 2), MouseButton.Left) { _, _ ->
                    val chosen = ColorChooser.chooseColor(editor.contentComponent, title, color) ?: return@onClick
                    runWithModalProgressBlocking(configuration.project, title) {
                        val chosenPresentation = configuration.sendRequestAsync { ColorPresentationLambda(textDocument, chosen, info)(it) }?.firstOrNull()
                            ?: return@runWithModalProgressBlocking
                        // Without a textEdit, the label replaces the original colour range; any
                        // additional edits follow it.
                        val edits = chosenPresentation.run { listOf(textEdit ?: TextEdit(info.range, label)) + additionalTextEdits.orEmpty() }
                        writeCommandAction(configuration.project, title) {
                            WorkspaceEditApplier.applyWorkspaceEdit(configuration, WorkspaceEdit(mapOf(textDocument.uri to edits)))
                        }
                    }
                }
                // The range start is mapped with this server's own position encoding.
                sink.addInlineElement(configuration.positionEncoding.positionToOffset(editor.document, info.range.start), false, presentation, false)
            }
        }
        return false
    }
}

/**
 * Scales 0–255 channels to 0–1, so 255 becomes 1.0 and 51 becomes 0.2.
 */
internal fun Color.toLspColor() = org.eclipse.lsp4j.Color(red / 255.0, green / 255.0, blue / 255.0, alpha / 255.0)
