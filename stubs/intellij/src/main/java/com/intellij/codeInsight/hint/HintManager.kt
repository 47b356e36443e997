// Stand-in for the IntelliJ Platform: editor hints, printed and recorded.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import java.util.concurrent.CopyOnWriteArrayList

class HintManager private constructor() {
    private val shown = CopyOnWriteArrayList<String>()

    /** Stand-in only: the texts of the hints shown so far, and the last one. */
    val hints: List<String> get() = shown.toList()
    val lastHint: String? get() = shown.lastOrNull()

    fun showErrorHint(editor: Editor, text: String) {
        println("[error hint] $text")
        shown += text
    }

    fun showInformationHint(editor: Editor, text: String) {
        println("[information hint] $text")
        shown += text
    }

    companion object {
        private val instance = HintManager()

        @JvmStatic
        fun getInstance(): HintManager = instance
    }
}
