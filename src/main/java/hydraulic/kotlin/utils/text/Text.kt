@file:JvmName("Text")

package hydraulic.kotlin.utils.text

private val wordBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")

/** `AttachedDirectoryBuild` becomes `attached-directory-build`. */
fun String.toKebabCase(): String = replace(wordBoundary, "-").lowercase()

/** `AttachedDirectoryBuild` becomes `Attached Directory Build`. */
fun String.withSpacesBetweenRunTogetherWords(): String = replace(wordBoundary, " ")

/** Cuts [text] to at most [length] characters, ending with an ellipsis if it was cut. */
fun truncate(text: String, length: Int): String = if (text.length <= length) text else text.take(length - 1) + "…"

fun String.toUNIXLineEndings(): String = replace("\r\n", "\n")

/** One item a line, each after [prefix]. */
fun <T> Iterable<T>.joinToLines(prefix: String = "", transform: (T) -> CharSequence): String =
    joinToString("\n") { prefix + transform(it) }

@JvmName("bulletedListOf")
fun <T> bulletedList(items: Iterable<T>, transform: (T) -> CharSequence): String = items.joinToLines("• ", transform)

fun <T> Iterable<T>.bulletedList(transform: (T) -> CharSequence): String = joinToLines("• ", transform)
