@file:JvmName("BuildTaskKt")

package hydraulic.factory.tasks

import hydraulic.kotlin.utils.text.toKebabCase

inline fun <reified T : BuildTask> taskName(): String = T::class.simpleName!!
    .removeSuffix("Task")
    .toKebabCase()
