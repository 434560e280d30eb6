/*
 * Console output helpers: errors and warnings go to standard error with a prefix, and warnOnce
 * drops any repeat of a message.
 */
@file:JvmName("Printables")

package hydraulic.app.printables

fun printError(message: String) = System.err.println("Error: $message")

fun printInfo(message: String) = println(message)

object PrintUtils {
    private val warned = HashSet<String>()

    fun printWarning(message: String) = System.err.println("Warning: $message")

    /** Prints each distinct warning only once. */
    fun warnOnce(message: String) {
        if (synchronized(warned) { warned.add(message) })
            printWarning(message)
    }
}
