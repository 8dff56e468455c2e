/*
 * Prefixes each message with a one-letter level and a tag, so i("Store", "saved") prints "I/Store:
 * saved". Errors add the throwable's string form after a colon.
 */
package ge.devtool.app.storage

/**
 * Writes the app's log, one line a message, to standard error.
 */
object AppLogger {
    fun i(tag: String, message: String) = log("I", tag, message)

    fun w(tag: String, message: String) = log("W", tag, message)

    fun e(tag: String, message: String, error: Throwable) = log("E", tag, "$message: $error")

    private fun log(level: String, tag: String, message: String) = System.err.println("$level/$tag: $message")
}
