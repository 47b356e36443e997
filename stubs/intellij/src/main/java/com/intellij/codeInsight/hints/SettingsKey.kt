// Stand-in for the IntelliJ Platform: identifies an inlay provider's settings.
package com.intellij.codeInsight.hints

data class SettingsKey<T>(val id: String)
