// Stand-in for the IntelliJ Platform: logging to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  val isDebugEnabled get() = System.getProperty("idea.log.debug") == "true"
  fun debug(t: Throwable?) = debug(null, t)
  fun debug(message: String?, t: Throwable? = null) = if (isDebugEnabled) log("DEBUG", message, t) else Unit
  fun warn(message: String?, t: Throwable? = null) = log("WARN", message, t)
  fun error(message: String?, t: Throwable? = null) = log("ERROR", message, t)

  private fun log(level: String, message: String?, t: Throwable?) = synchronized(System.err) {
    System.err.println("$level - $category - ${message ?: t}")
    t?.printStackTrace()
  }

  companion object {
    fun getInstance(category: String) = Logger(category)
    fun getInstance(cl: Class<*>) = Logger("#" + cl.name)
  }
}
