// Stand-in for the IntelliJ Platform: an annotator run in three steps (collect on the EDT, annotate in the background, apply).
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
  open fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): InitialInfoType? = null

  open fun doAnnotate(collectedInfo: InitialInfoType): AnnotationResultType? = null

  open fun apply(file: PsiFile, annotationResult: AnnotationResultType, holder: AnnotationHolder) {}
}

class HighlightSeverity private constructor(val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField val ERROR = HighlightSeverity("ERROR")
    @JvmField val WARNING = HighlightSeverity("WARNING")
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK_WARNING")
    @JvmField val INFORMATION = HighlightSeverity("INFORMATION")
  }
}

interface AnnotationHolder {
  fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder
}

interface AnnotationBuilder {
  fun range(range: TextRange): AnnotationBuilder

  fun withFix(fix: IntentionAction): AnnotationBuilder

  fun create()
}

/** What an annotator created, as the editor shows it. */
class Annotation(val severity: HighlightSeverity, val message: String, val range: TextRange?, val fixes: List<IntentionAction>)
