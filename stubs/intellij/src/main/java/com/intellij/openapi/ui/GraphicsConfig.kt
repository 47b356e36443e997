// Stand-in for the IntelliJ Platform: rendering hints to put back after painting.
package com.intellij.openapi.ui

import java.awt.Graphics2D
import java.awt.RenderingHints

class GraphicsConfig internal constructor(private val g: Graphics2D) {
    private val saved: RenderingHints = g.renderingHints

    fun restore() = g.setRenderingHints(saved)
}
