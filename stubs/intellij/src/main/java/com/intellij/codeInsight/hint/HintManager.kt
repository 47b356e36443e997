// Stand-in for the IntelliJ Platform: editor hints, printed.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import java.util.concurrent.CopyOnWriteArrayList

object HintManager {
  /** Stand-in only. */
  val hints: MutableList<String> = CopyOnWriteArrayList()
  fun getInstance() = this

  /**
   * Records the text instead of showing a popup.
   */
  fun showErrorHint(editor: Editor, text: String) {
    println("[error hint] $text")
    hints += text
  }
}
