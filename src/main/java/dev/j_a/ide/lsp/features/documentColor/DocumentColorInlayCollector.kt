package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import java.awt.Color

internal class DocumentColorInlayCollector(private val editor: Editor) : InlayHintsCollector {
    override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean = TODO("job 6")
}

internal fun Color.toLspColor(): org.eclipse.lsp4j.Color = org.eclipse.lsp4j.Color(red / 255.0, green / 255.0, blue / 255.0, alpha / 255.0)
