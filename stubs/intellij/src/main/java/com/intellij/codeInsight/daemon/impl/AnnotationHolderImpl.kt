// Stand-in for the IntelliJ Platform: the holder a highlighting pass hands to annotators, keeping what they create.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.*
import com.intellij.lang.annotation.Annotation
import com.intellij.openapi.util.TextRange

class AnnotationHolderImpl : AnnotationHolder {
  val annotations = mutableListOf<Annotation>()

  override fun newAnnotation(severity: HighlightSeverity, message: String) = object : AnnotationBuilder {
    var range: TextRange? = null
    val fixes = mutableListOf<IntentionAction>()
    override fun range(range: TextRange) = apply { this.range = range }
    override fun withFix(fix: IntentionAction) = apply { fixes += fix }
    // An unset range stays null here, while the platform uses the element's range.
    override fun create() { annotations += Annotation(severity, message, range, fixes) }
  }
}
