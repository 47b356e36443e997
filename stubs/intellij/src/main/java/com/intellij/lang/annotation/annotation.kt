// Stand-in for the IntelliJ Platform: external annotators and the annotations they create.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

abstract class ExternalAnnotator<I, R> {
  open fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): I? = null
  open fun doAnnotate(collectedInfo: I): R? = null
  open fun apply(file: PsiFile, annotationResult: R, holder: AnnotationHolder) {}
}

enum class HighlightSeverity { ERROR, WARNING, WEAK_WARNING, INFORMATION }

interface AnnotationHolder {
  fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder
}

interface AnnotationBuilder {
  fun range(range: TextRange): AnnotationBuilder
  fun withFix(fix: IntentionAction): AnnotationBuilder
  fun create()
}

class Annotation(val severity: HighlightSeverity, val message: String, val range: TextRange?, val fixes: List<IntentionAction>)
