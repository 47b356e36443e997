// Stand-in for the IntelliJ Platform: browsing, printed.
package com.intellij.ide

object BrowserUtil {
  /** Stand-in only. */
  val browsedUrls: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

  /**
   * Prints and records the URL here instead of opening a browser, as the platform does.
   */
  fun browse(url: String) {
    println("[browse] $url")
    browsedUrls += url
  }
}
