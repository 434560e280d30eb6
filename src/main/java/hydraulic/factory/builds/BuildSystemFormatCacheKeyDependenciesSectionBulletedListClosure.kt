package hydraulic.factory.builds

internal object BuildSystemFormatCacheKeyDependenciesSectionBulletedListClosure : (Pair<String, String>) -> String {
    override fun invoke(it: Pair<String, String>): String = "${it.first}: ${it.second}"
}
