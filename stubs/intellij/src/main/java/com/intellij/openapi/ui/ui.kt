// Stand-in for the IntelliJ Platform: dialogs, answered from standard input or a test hook.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Graphics2D
import javax.swing.*

object Messages {
  fun getErrorIcon(): Icon = ImageIcon()
  fun getWarningIcon(): Icon = ImageIcon()
  fun getInformationIcon(): Icon = ImageIcon()

  /** An empty line or end of input: [initialValue]. */
  fun showInputDialog(project: Project?, message: String, title: String?, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
    val hook = TestDialogManager.inputDialog
    val answer = ask("[input] $title: $message [${initialValue.orEmpty()}]", hook == null)
    // Input that fails the validator gives null, as if cancelled, whereas the platform keeps the
    // dialog open until the input is valid.
    return (if (hook == null) answer?.ifEmpty { null } ?: initialValue else hook.show(message))
      ?.takeIf { validator == null || validator.checkInput(it) && validator.canClose(it) }
  }

  /** Answered with an option's index or text. */
  fun showDialog(project: Project?, message: String, title: String?, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
    val hook = TestDialogManager.dialog
    val answer = ask("[dialog] $title: $message ${options.withIndex().map { (i, o) -> "$i=$o" }} [$defaultOptionIndex]", hook == null)?.trim()
    // Input matching no option gives the default index, so -1 for a closed dialog comes only from
    // a test hook, unlike the platform.
    return hook?.show(message) ?: options.indices.find { "$it" == answer || options[it].equals(answer, true) } ?: defaultOptionIndex
  }

  fun showMessageDialog(project: Project?, message: String, title: String?, icon: Icon?) {
    println("[message] $title: $message")
    TestDialogManager.dialog?.show(message)
  }
}

interface InputValidator {
  fun checkInput(inputString: String): Boolean
  fun canClose(inputString: String): Boolean
}

fun interface TestDialog {
  fun show(message: String): Int
}

fun interface TestInputDialog {
  fun show(message: String): String?
}

/** The setters return the previous hook. */
object TestDialogManager {
  @Volatile internal var dialog: TestDialog? = null
  @Volatile internal var inputDialog: TestInputDialog? = null

  fun setTestDialog(newValue: TestDialog?) = dialog.also { dialog = newValue }
  fun setTestInputDialog(newValue: TestInputDialog?) = inputDialog.also { inputDialog = newValue }
}

private var input: Pair<Any, java.io.BufferedReader>? = null

/** Prints [prompt], then reads a line if [read]. */
@Synchronized
internal fun ask(prompt: String, read: Boolean = true): String? {
  println(prompt)
  if (!read) return null
  if (input?.first !== System.`in`) input = System.`in` to System.`in`.bufferedReader()
  return runCatching { input!!.second.readLine() }.getOrNull()
}

class GraphicsConfig internal constructor(private val g: Graphics2D) {
  private val saved = g.renderingHints
  fun restore() = g.setRenderingHints(saved)
}
