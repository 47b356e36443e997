// Stand-in for the IntelliJ Platform: base class of inlay presentations.
package com.intellij.codeInsight.hints.presentation

abstract class BasePresentation : InlayPresentation
