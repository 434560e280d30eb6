package hydraulic.factory.tasks.impl

internal object BuildTaskInternalDataUserKeysClosure2 : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> = LinkedHashMap()
}
