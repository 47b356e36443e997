/*
 * Checks document color inlays. The collector from DocumentColorInlayProvider adds one inlay for
 * each color the server reports. A click on an inlay asks the color chooser and writes the chosen
 * color back into the text. ColorChooser.testAnswer supplies the chooser's answer and is cleared
 * in finally, so it does not leak into other tests.
 */
package dev.ide.lsp.features

import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.ui.ColorChooser
import dev.ide.lsp.testFramework.DemoProject
import dev.ide.lsp.testFramework.onEdt
import dev.j_a.ide.lsp.features.documentColor.DocumentColorInlayProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import java.awt.Color
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JPanel

class DocumentColorTest {
    @Test
    fun colorsGetInlaysAndAClickAppliesThePickedColor() = DemoProject(mapOf("a.demo" to "class Red #ff0000 #00ff00\n")).use { demo ->
        val editor = demo.openEditor("a.demo")
        val inlays = mutableListOf<Pair<Int, InlayPresentation>>()
        val sink = object : InlayHintsSink {
            override fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean) {
                inlays += offset to presentation
            }
        }
        val collector = DocumentColorInlayProvider.getCollectorFor(demo.psiFile("a.demo"), editor, NoSettings(), sink)!!
        collector.collect(demo.psiFile("a.demo"), editor, sink)
        // "class Red " is 10 characters, so the inlays sit at the start of "#ff0000" (offset 10)
        // and "#00ff00" (offset 18).
        assertEquals(listOf(10, 18), inlays.map { it.first })
        assertEquals("java.awt.Color[r=0,g=255,b=0]", inlays[1].second.toString())

        ColorChooser.testAnswer = { Color(0x12, 0x34, 0x56) }
        try {
            // A single left-button click (BUTTON1, click count 1).
            val click = MouseEvent(JPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1)
            onEdt { inlays[0].second.mouseClicked(click, Point()) }
        } finally {
            ColorChooser.testAnswer = null
        }
        // The picked Color(0x12, 0x34, 0x56) replaces only the first color, written as "#123456".
        assertEquals("class Red #123456 #00ff00\n", editor.document.text)
    }
}
