/*
 * Builds a message naming the cache path, reading app.pathToCache each time it is invoked.
 */
package hydraulic.factory.builds

internal class DiskCacheOpenedMessage(private val app: BuildSystemApplication) : () -> String {
    override fun invoke(): String = "Opened the disk cache at ${app.pathToCache}"
}
