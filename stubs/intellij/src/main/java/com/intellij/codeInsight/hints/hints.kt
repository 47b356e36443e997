// Stand-in for the IntelliJ Platform: inlay hints.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.*
import com.intellij.openapi.editor.Editor
import com.intellij.psi.*
import javax.swing.JComponent
import javax.swing.event.ChangeListener

interface InlayHintsProvider<T : Any> {
  val key: SettingsKey<T>
  val name: String
  val previewText: String?
  fun createSettings(): T
  fun createConfigurable(settings: T): ImmediateConfigurable
  fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
}

/** false stops the traversal. */
interface InlayHintsCollector {
  fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean
}

abstract class FactoryInlayHintsCollector(editor: Editor) : InlayHintsCollector {
  val factory = PresentationFactory(editor)
}

/**
 * This stub has inline elements only; the platform's InlayHintsSink also takes block elements
 * through addBlockElement.
 */
interface InlayHintsSink {
  fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean)
}

interface ImmediateConfigurable {
  fun createComponent(listener: ChangeListener): JComponent
}

class NoSettings

data class SettingsKey<T>(val id: String)
