@file:JvmName("Utils")

package hydraulic.kotlin.utils

import java.lang.reflect.Field
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

/** The declared fields of this class and of its superclasses. */
fun Class<*>.getAllFields(): List<Field> =
    generateSequence(this) { it.superclass }.flatMap { it.declaredFields.asSequence() }.toList()

fun Path.assertIsDirectory(): Path = also { check(it.isDirectory()) { "$it is not a directory." } }

/** The only entry of this directory. */
fun Path.getSingleEntry(): Path = listDirectoryEntries().let {
    check(it.size == 1) { "Expected a single entry in $this but found ${it.size}." }
    it.single()
}
