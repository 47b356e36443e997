package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.awaitCancellation
import java.util.concurrent.atomic.AtomicReference

// Suspends until cancelled, then disposes the referenced disposable at most once.
internal suspend fun disposeOnCancel(disposableRef: AtomicReference<Disposable>) {
  try {
    awaitCancellation()
  } finally {
    disposableRef.getAndSet(null)?.let { disposable -> Disposer.dispose(disposable) }
  }
}
