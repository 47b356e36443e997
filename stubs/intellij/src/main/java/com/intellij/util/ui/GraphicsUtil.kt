// Stand-in for the IntelliJ Platform: painting helpers.
package com.intellij.util.ui

import com.intellij.openapi.ui.GraphicsConfig
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

object GraphicsUtil {
    /** Turns antialiasing on; restore() puts the previous hints back. */
    @JvmStatic
    fun setupAAPainting(g: Graphics): GraphicsConfig {
        val g2 = g as Graphics2D
        return GraphicsConfig(g2).also {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE)
        }
    }
}
