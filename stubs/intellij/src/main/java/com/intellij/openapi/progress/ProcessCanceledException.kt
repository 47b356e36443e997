// Stand-in for the IntelliJ Platform: thrown to stop work whose progress was cancelled.
package com.intellij.openapi.progress

class ProcessCanceledException @JvmOverloads constructor(cause: Throwable? = null) : RuntimeException(cause)
