/*
 * Paints a color swatch inlay: a rounded square filled with the color and outlined in translucent
 * black, shifted down by offsetFromTop.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.presentation.BasePresentation
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.Gray
import com.intellij.util.ui.GraphicsUtil
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Graphics2D

class ColorInlayPresentation(
  private val color: Color,
  size: Int,
  private val offsetFromTop: Int,
) : BasePresentation() {
  companion object {
    private val toStringPrefix = ""
  }

  override val height: Int = size

  /**
   * Three scaled pixels wider than tall to leave a gap beside the swatch, e.g. size 12 at scale 1
   * gives width 15.
   */
  override val width: Int = size + JBUI.scale(3)

  override fun toString(): String = "$toStringPrefix$color"

  override fun paint(g: Graphics2D, attributes: TextAttributes) {
    val arcDiameter = JBUI.scale(2)
    // Antialiasing smooths the rounded corners and is restored at the end so later painting on the
    // same graphics is unaffected.
    val config = GraphicsUtil.setupAAPainting(g)

    g.color = color
    g.fillRoundRect(1, 1 + offsetFromTop, height, height, arcDiameter, arcDiameter)
    g.color = Gray.x00.withAlpha(40)
    g.drawRoundRect(1, 1 + offsetFromTop, height, height, arcDiameter, arcDiameter)
    config.restore()
  }
}
