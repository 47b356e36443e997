// Stand-in for the IntelliJ Platform: answers input dialogs in tests (null = cancel).
package com.intellij.openapi.ui

fun interface TestInputDialog {
    fun show(message: String): String?
}
