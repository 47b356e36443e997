// Stand-in for the IntelliJ Platform: HiDPI scaling (scale 1 here).
package com.intellij.util.ui

object JBUI {
    @JvmStatic
    fun scale(i: Int): Int = i
}
