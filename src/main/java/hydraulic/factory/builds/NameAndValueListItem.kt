/*
 * Formats a string pair as one line, e.g. ("os", "linux") gives "os: linux".
 */
package hydraulic.factory.builds

internal object NameAndValueListItem : (Pair<String, String>) -> String {
    override fun invoke(it: Pair<String, String>): String = "${it.first}: ${it.second}"
}
