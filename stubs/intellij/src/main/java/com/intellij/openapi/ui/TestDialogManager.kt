// Stand-in for the IntelliJ Platform: test hooks replacing standard input as the answer of dialogs; null resets.
package com.intellij.openapi.ui

object TestDialogManager {
    @Volatile internal var dialog: TestDialog? = null
    @Volatile internal var inputDialog: TestInputDialog? = null

    /** Returns the previous hook. */
    @JvmStatic
    fun setTestDialog(newValue: TestDialog?): TestDialog? = dialog.also { dialog = newValue }

    /** Returns the previous hook. */
    @JvmStatic
    fun setTestInputDialog(newValue: TestInputDialog?): TestInputDialog? = inputDialog.also { inputDialog = newValue }
}
