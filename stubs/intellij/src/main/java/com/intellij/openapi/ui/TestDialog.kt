// Stand-in for the IntelliJ Platform: answers message dialogs in tests (the chosen option's index).
package com.intellij.openapi.ui

fun interface TestDialog {
    fun show(message: String): Int
}
