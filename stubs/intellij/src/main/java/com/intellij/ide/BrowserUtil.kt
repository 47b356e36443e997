// Stand-in for the IntelliJ Platform: "opens" URLs in the browser by printing and recording them.
package com.intellij.ide

import java.util.concurrent.CopyOnWriteArrayList

object BrowserUtil {
    private val browsed = CopyOnWriteArrayList<String>()

    /** Stand-in only: the URLs browsed so far. */
    @JvmStatic
    val browsedUrls: List<String> get() = browsed.toList()

    @JvmStatic
    fun browse(url: String) {
        println("[browse] $url")
        browsed += url
    }
}
