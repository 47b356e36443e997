// Stand-in for the IntelliJ Platform: text attributes handed to painters (carries nothing here).
package com.intellij.openapi.editor.markup

class TextAttributes
