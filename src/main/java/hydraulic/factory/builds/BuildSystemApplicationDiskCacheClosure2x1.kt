package hydraulic.factory.builds

internal class BuildSystemApplicationDiskCacheClosure2x1(private val app: BuildSystemApplication) : () -> String {
    override fun invoke(): String = "Opened the disk cache at ${app.pathToCache}"
}
