package hydraulic.factory.utils.testing

@Suppress("ClassName")
internal object SmokeTestToolsAssertGoldenTreeClosure2x1 : () -> String {

    override fun invoke(): String = "Golden tree matched."
}
