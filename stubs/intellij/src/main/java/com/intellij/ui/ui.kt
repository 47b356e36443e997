// Stand-in for the IntelliJ Platform: grays and a colour picker.
package com.intellij.ui

import com.intellij.openapi.ui.ask
import java.awt.*

object ColorChooser {
  /** Stand-in only: answers instead of standard input (null: cancel). */
  @Volatile var testAnswer: ((Color?) -> Color?)? = null

  /** An empty line or end of input: [preselected]; no #rrggbb colour: null. */
  fun chooseColor(parent: Component?, caption: String, preselected: Color?): Color? {
    val hook = testAnswer
    val hex = ask("[color] $caption [${preselected?.let { "#%06x".format(it.rgb and 0xffffff) }.orEmpty()}]", hook == null)?.trim()?.removePrefix("#")
    return if (hook != null) hook(preselected) else if (hex.isNullOrEmpty()) preselected else hex.takeIf { it.length == 6 }?.toIntOrNull(16)?.let(::Color)
  }
}

class Gray private constructor(level: Int) : Color(level, level, level) {
  fun withAlpha(alpha: Int) = Color(red, green, blue, alpha)

  companion object {
    val x00 = Gray(0)
  }
}
