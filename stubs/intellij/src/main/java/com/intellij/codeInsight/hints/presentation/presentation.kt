// Stand-in for the IntelliJ Platform: inlay presentations.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.*
import java.awt.event.MouseEvent

interface InlayPresentation {
  val width: Int
  val height: Int
  fun paint(g: Graphics2D, attributes: TextAttributes)
  fun mouseClicked(event: MouseEvent, translated: Point) {}
}

/**
 * Empty here; the platform's BasePresentation also keeps size-change listeners and supplies empty
 * mouse handlers.
 */
abstract class BasePresentation : InlayPresentation

enum class MouseButton { Left, Middle, Right }

class PresentationFactory(private val editor: Editor) {
  fun onClick(base: InlayPresentation, button: MouseButton, onClick: (MouseEvent, Point) -> Unit): InlayPresentation =
    object : InlayPresentation by base {
      override fun mouseClicked(event: MouseEvent, translated: Point) =
        if (event.button == MouseEvent.BUTTON1 + button.ordinal) onClick(event, translated) else base.mouseClicked(event, translated)

      override fun toString() = "$base"
    }
}
