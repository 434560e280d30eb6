package hydraulic.factory.builds

internal object BuildSystemApplicationShowInvokableTasksClosure : (Pair<String, String>) -> String {
    override fun invoke(it: Pair<String, String>): String = "${it.first}: ${it.second}"
}
