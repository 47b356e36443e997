// Stand-in for the IntelliJ Platform: the colour picker, answered with #rrggbb from standard input or the test hook.
package com.intellij.ui

import com.intellij.openapi.ui.StandardInput
import java.awt.Color
import java.awt.Component

object ColorChooser {
    /** Stand-in only: when set, answers instead of standard input (given the preselected colour; null = cancel). */
    @JvmStatic
    @Volatile
    var testAnswer: ((Color?) -> Color?)? = null

    /** An empty line or end of input = [preselected]; text that is no #rrggbb colour = cancel (null). */
    @JvmStatic
    fun chooseColor(parent: Component?, caption: String, preselected: Color?): Color? {
        val prompt = "[color] $caption [${preselected?.let { "#%06x".format(it.rgb and 0xffffff) }.orEmpty()}]"
        testAnswer?.let { hook ->
            println(prompt)
            return hook(preselected)
        }
        val answer = StandardInput.ask(prompt)?.trim()
        if (answer.isNullOrEmpty()) return preselected
        val hex = answer.removePrefix("#")
        return if (hex.length == 6) hex.toIntOrNull(16)?.let(::Color) else null
    }
}
