/*
 * Tells whether the JVM runs on Windows, from the os.name property.
 */
package hydraulic.utils.os

object CurrentOperatingSystem {
    fun isRunningOnWindows(): Boolean = System.getProperty("os.name").startsWith("Windows")
}
