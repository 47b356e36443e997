// Stand-in for the IntelliJ Platform: the settings panel of an inlay provider.
package com.intellij.codeInsight.hints

import javax.swing.JComponent
import javax.swing.event.ChangeListener

interface ImmediateConfigurable {
    fun createComponent(listener: ChangeListener): JComponent
}
