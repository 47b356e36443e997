// Stand-in for the IntelliJ Platform: a logger printing to standard error (debug only with -Didea.log.debug=true).
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
    val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") == "true"

    fun debug(message: String?) = debug(message, null)
    fun debug(t: Throwable?) = debug(null, t)
    fun debug(message: String?, t: Throwable?) {
        if (isDebugEnabled) log("DEBUG", message, t)
    }

    fun info(message: String?) = log("INFO", message, null)
    fun info(message: String?, t: Throwable?) = log("INFO", message, t)
    fun warn(message: String?) = log("WARN", message, null)
    fun warn(message: String?, t: Throwable?) = log("WARN", message, t)
    fun error(message: String?) = log("ERROR", message, null)
    fun error(t: Throwable?) = log("ERROR", null, t)
    fun error(message: String?, t: Throwable?) = log("ERROR", message, t)

    private fun log(level: String, message: String?, t: Throwable?) = synchronized(System.err) {
        System.err.println("$level - $category - ${message ?: t?.toString().orEmpty()}")
        t?.printStackTrace(System.err)
    }

    companion object {
        @JvmStatic
        fun getInstance(category: String): Logger = Logger(category)

        @JvmStatic
        fun getInstance(cl: Class<*>): Logger = Logger("#" + cl.name)
    }
}
