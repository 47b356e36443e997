// Stand-in for the IntelliJ Platform: shades of gray.
package com.intellij.ui

import java.awt.Color

class Gray private constructor(level: Int) : Color(level, level, level) {
    fun withAlpha(alpha: Int): Color = Color(red, green, blue, alpha)

    companion object {
        @JvmField val x00 = Gray(0x00)
    }
}
