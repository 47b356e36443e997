// Stand-in for the IntelliJ Platform: a collector with a presentation factory.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.openapi.editor.Editor

abstract class FactoryInlayHintsCollector(editor: Editor) : InlayHintsCollector {
    val factory = PresentationFactory(editor)
}
