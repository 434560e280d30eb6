/*
 * Stateless singleton that returns the same fixed message each time it is invoked.
 */
package hydraulic.factory.builds

internal object ExecutingBuildMessage : () -> String {
    override fun invoke(): String = "Executing the build."
}
