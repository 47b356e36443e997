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
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.awt.Color

/** Puts a colour swatch before each colour the servers find in the file; a click picks a new colour. */
internal class DocumentColorInlayCollector(private val editor: Editor) : FactoryInlayHintsCollector(editor) {
    override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
        val file = (element as? PsiFile)?.virtualFile ?: return true
        val configurations = LanguageServerManager.getInstance(element.project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.documentColor, ClientFeatures.TextDocument.documentColor)
        }
        val size = editor.lineHeight * 3 / 4
        for (configuration in configurations) {
            val textDocument = DocumentUris.asIdentifier(configuration.uriFromClient(file))
            val colors = runBlocking { configuration.sendRequestAsync { it.textDocumentService.documentColor(DocumentColorParams(textDocument)) } }
            for (info in colors.orEmpty()) {
                val color = info.color.let { Color(it.red.toFloat(), it.green.toFloat(), it.blue.toFloat(), it.alpha.toFloat()) }
                val presentation = factory.onClick(ColorInlayPresentation(color, size, (editor.lineHeight - size) / 2), MouseButton.Left) { _, _ ->
                    pickColor(configuration, textDocument, info, color)
                }
                val offset = configuration.positionEncoding.rangeToTextRange(editor.document, info.range).startOffset
                sink.addInlineElement(offset, false, presentation, false)
            }
        }
        return false
    }

    /** Asks for a colour and applies the server's first presentation of it: its text edit, or its label over the colour's range. */
    private fun pickColor(configuration: LanguageServerConfiguration<*>, textDocument: TextDocumentIdentifier, info: ColorInformation, color: Color) {
        val title = LanguageServerMessageBundle.i18n("documentColor.choose")
        val chosen = ColorChooser.chooseColor(editor.contentComponent, title, color) ?: return
        runWithModalProgressBlocking(configuration.project, title) {
            val presentation = configuration.sendRequestAsync { ColorPresentationLambda(textDocument, chosen, info)(it) }?.firstOrNull()
                ?: return@runWithModalProgressBlocking
            val edits = listOf(presentation.textEdit ?: TextEdit(info.range, presentation.label)) + presentation.additionalTextEdits.orEmpty()
            writeCommandAction(configuration.project, title) {
                WorkspaceEditApplier.applyWorkspaceEdit(configuration, WorkspaceEdit(mapOf(textDocument.uri to edits)))
            }
        }
    }
}

internal fun Color.toLspColor(): org.eclipse.lsp4j.Color = org.eclipse.lsp4j.Color(red / 255.0, green / 255.0, blue / 255.0, alpha / 255.0)
