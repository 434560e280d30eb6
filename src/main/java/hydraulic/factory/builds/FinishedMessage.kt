/*
 * Yields "Finished <name>" when invoked; the name is fixed at construction.
 */
package hydraulic.factory.builds

internal class FinishedMessage(private val name: String) : () -> String {
    override fun invoke(): String = "Finished $name"
}
