package hydraulic.factory.builds

internal object BuildSystemParallelSchedulerClosure2 : () -> String {
    override fun invoke(): String = "Build failed, shutting down the worker threads."
}
