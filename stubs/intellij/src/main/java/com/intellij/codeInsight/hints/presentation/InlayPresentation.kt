// Stand-in for the IntelliJ Platform: something painted inline in the editor; the editor hands it mouse clicks.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics2D
import java.awt.Point
import java.awt.event.MouseEvent

interface InlayPresentation {
    val width: Int
    val height: Int
    fun paint(g: Graphics2D, attributes: TextAttributes)

    /** [translated] is the click point relative to the presentation. */
    fun mouseClicked(event: MouseEvent, translated: Point) {}
}
