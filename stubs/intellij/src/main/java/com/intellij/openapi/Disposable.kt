// Stand-in for the IntelliJ Platform: disposables.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
