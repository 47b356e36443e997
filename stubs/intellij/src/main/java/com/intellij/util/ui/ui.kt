// Stand-in for the IntelliJ Platform: painting (HiDPI scale 1).
package com.intellij.util.ui

import com.intellij.openapi.ui.GraphicsConfig
import java.awt.*
import java.awt.RenderingHints.*

object GraphicsUtil {
  fun setupAAPainting(g: Graphics) = GraphicsConfig(g as Graphics2D).also {
    g.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON)
    g.setRenderingHint(KEY_STROKE_CONTROL, VALUE_STROKE_NORMALIZE)
  }
}

object JBUI {
  /**
   * Unscaled here; JBUI applies the IDE scale.
   */
  fun scale(i: Int) = i
}
