// Stand-in for the IntelliJ Platform: mouse buttons of inlay clicks.
package com.intellij.codeInsight.hints.presentation

enum class MouseButton { Left, Middle, Right }
