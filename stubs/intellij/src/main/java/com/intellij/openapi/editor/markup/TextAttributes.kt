// Stand-in for the IntelliJ Platform: text attributes.
package com.intellij.openapi.editor.markup

class TextAttributes
