package hydraulic.factory.builds

internal object BuildSystemApplicationMakeClosure : () -> String {
    override fun invoke(): String = "Executing the build."
}
