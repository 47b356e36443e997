// Stand-in for the IntelliJ Platform: thrown when a read-only document is changed.
package com.intellij.openapi.editor

class ReadOnlyModificationException(val document: Document, message: String?) : RuntimeException(message)
