// Stand-in for the IntelliJ Platform: decorates inlay presentations.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.Editor
import java.awt.Point
import java.awt.event.MouseEvent

class PresentationFactory(private val editor: Editor) {
    /** [base] whose clicks with [button] call [onClick]; other clicks go to [base]. */
    fun onClick(base: InlayPresentation, button: MouseButton, onClick: (MouseEvent, Point) -> Unit): InlayPresentation =
        object : InlayPresentation by base {
            override fun mouseClicked(event: MouseEvent, translated: Point) {
                val clicked = when (event.button) {
                    MouseEvent.BUTTON1 -> MouseButton.Left
                    MouseEvent.BUTTON2 -> MouseButton.Middle
                    MouseEvent.BUTTON3 -> MouseButton.Right
                    else -> null
                }
                if (clicked == button) onClick(event, translated) else base.mouseClicked(event, translated)
            }

            override fun toString() = base.toString()
        }
}
