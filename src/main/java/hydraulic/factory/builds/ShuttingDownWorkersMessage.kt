/*
 * Stateless singleton returning one fixed failure message whenever invoked.
 */
package hydraulic.factory.builds

internal object ShuttingDownWorkersMessage : () -> String {
    override fun invoke(): String = "Build failed, shutting down the worker threads."
}
