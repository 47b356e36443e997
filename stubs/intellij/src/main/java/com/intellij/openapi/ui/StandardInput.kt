// Stand-in for the IntelliJ Platform: dialogs' answers, a line each from standard input.
package com.intellij.openapi.ui

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream

internal object StandardInput {
    private var source: InputStream? = null
    private var reader: BufferedReader? = null

    /** Prints [prompt], then reads a line; null at end of input. */
    @Synchronized
    fun ask(prompt: String): String? {
        println(prompt)
        System.out.flush()
        if (source !== System.`in`) {
            source = System.`in`
            reader = System.`in`.bufferedReader()
        }
        return try { reader!!.readLine() } catch (e: IOException) { null }
    }
}
