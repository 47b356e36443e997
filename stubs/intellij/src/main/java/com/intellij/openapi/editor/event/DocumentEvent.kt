// Stand-in for the IntelliJ Platform: one document change (oldFragment at offset replaced by newFragment).
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
    override fun toString() = "DocumentEvent(offset=$offset, old='$oldFragment', new='$newFragment')"
}
