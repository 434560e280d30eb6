/*
 * Supplies the text "Building <name>" on demand, each time it is invoked.
 */
package hydraulic.factory.builds

internal class BuildingMessage(private val name: String) : () -> String {
    override fun invoke(): String = "Building $name"
}
