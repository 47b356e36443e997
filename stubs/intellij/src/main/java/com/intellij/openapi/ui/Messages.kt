// Stand-in for the IntelliJ Platform: modal dialogs printing their question and answered from standard input or a test hook.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object Messages {
    private class RoundIcon(private val color: Color) : Icon {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            g.color = color
            g.fillOval(x, y, iconWidth, iconHeight)
        }
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
    }

    private val errorIcon: Icon = RoundIcon(Color.RED)
    private val warningIcon: Icon = RoundIcon(Color.ORANGE)
    private val informationIcon: Icon = RoundIcon(Color.BLUE)
    private val questionIcon: Icon = RoundIcon(Color.GREEN)

    @JvmStatic fun getErrorIcon(): Icon = errorIcon
    @JvmStatic fun getWarningIcon(): Icon = warningIcon
    @JvmStatic fun getInformationIcon(): Icon = informationIcon
    @JvmStatic fun getQuestionIcon(): Icon = questionIcon

    /** The answer (an empty line or end of input = [initialValue]); null when cancelled or when [validator] rejects it. */
    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String?, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
        val hook = TestDialogManager.inputDialog
        val answer = if (hook != null) {
            println("[input] $title: $message [${initialValue.orEmpty()}]")
            hook.show(message)
        } else {
            StandardInput.ask("[input] $title: $message [${initialValue.orEmpty()}]")?.takeIf { it.isNotEmpty() } ?: initialValue
        }
        if (answer == null || validator != null && !(validator.checkInput(answer) && validator.canClose(answer))) return null
        return answer
    }

    /** The chosen option's index: a line with an index or an option's text; an empty line or end of input = [defaultOptionIndex]. */
    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String?, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        val prompt = "[dialog] $title: $message " + options.withIndex().joinToString(", ", "(", ")") { "${it.index}=${it.value}" } +
            " [$defaultOptionIndex]"
        TestDialogManager.dialog?.let { hook ->
            println(prompt)
            return hook.show(message)
        }
        val answer = StandardInput.ask(prompt)?.trim()
        if (answer.isNullOrEmpty()) return defaultOptionIndex
        answer.toIntOrNull()?.takeIf { it in options.indices }?.let { return it }
        return options.indexOfFirst { it.equals(answer, ignoreCase = true) }.takeIf { it >= 0 } ?: defaultOptionIndex
    }

    /** Prints the message; it has only an OK button, so nothing is read. */
    @JvmStatic
    fun showMessageDialog(project: Project?, message: String, title: String?, icon: Icon?) {
        println("[message] $title: $message")
        TestDialogManager.dialog?.show(message)
    }

    @JvmStatic
    fun showInfoMessage(project: Project?, message: String, title: String?) = showMessageDialog(project, message, title, informationIcon)

    @JvmStatic
    fun showErrorDialog(project: Project?, message: String, title: String?) = showMessageDialog(project, message, title, errorIcon)
}
