// Stand-in for the IntelliJ Platform: the settings of an inlay provider that has none.
package com.intellij.codeInsight.hints

class NoSettings
