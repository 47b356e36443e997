// Stand-in for the IntelliJ Platform: the holder the highlighting pass hands to annotators, keeping what they create.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.util.TextRange

class AnnotationHolderImpl : AnnotationHolder {
  val annotations = mutableListOf<Annotation>()

  override fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder = object : AnnotationBuilder {
    private var range: TextRange? = null
    private val fixes = mutableListOf<IntentionAction>()

    override fun range(range: TextRange) = apply { this.range = range }

    override fun withFix(fix: IntentionAction) = apply { fixes += fix }

    override fun create() {
      annotations += Annotation(severity, message, range, fixes.toList())
    }
  }
}
