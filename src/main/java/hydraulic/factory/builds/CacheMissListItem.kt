/*
 * Formats a cached build task as one line: its cliName, a colon, then its displayName.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.cached.CachedBuildTask

internal object CacheMissListItem : (CachedBuildTask<*>) -> String {
    override fun invoke(it: CachedBuildTask<*>): String {
        return "${it.cliName}: ${it.displayName}"
    }
}
