package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.impl.BuildTaskInternalData
import hydraulic.kotlin.utils.text.toKebabCase
import hydraulic.kotlin.utils.text.withSpacesBetweenRunTogetherWords
import hydraulic.shell.Shell

import java.util.ResourceBundle

interface BuildTask {
  /**
   * Performs the work of this task using the given shell.
   */
  fun build(shell: Shell)

  /**
   * Whether your build will need to use the network while it runs.
   */
  val usesNetwork: Boolean
    get() = false

  /**
   * Whether your build will need exclusive access to the console for
   * the duration of the build.
   */
  val usesConsole: Boolean
    get() = false

  /**
   * Interfaces hold no fields, so per-task state lives in BuildTaskInternalData, keyed by this
   * instance.
   */
  val dependencies: TaskDependencies
    get() = BuildTaskInternalData[this].autoDeps

  val unavailability: Unavailable?
    get() = BuildTaskInternalData[this].calculateUnavailability()

  private val classNameWithoutTaskSuffix: String
    get() = javaClass.simpleName.removeSuffix("Task")

  /**
   * Any DISPLAY_LABEL value is appended after a space.
   */
  val displayName: String
    get() = classNameWithoutTaskSuffix.withSpacesBetweenRunTogetherWords() +
        (extraData[DISPLAY_LABEL]?.let { " $it" } ?: "")

  val cliName: String
    get() = classNameWithoutTaskSuffix.toKebabCase()

  val extraData: Map<String, Any>
    get() = BuildTaskInternalData[this].userKeys

  /**
   * Returns the i18n description of this task, or null if no description is available.
   */
  fun description(translations: ResourceBundle?): String? {
    if (translations == null) {
      return null
    }
    // Uses the unconverted name, so FooTask looks up "tasks.Foo.description".
    return "tasks.${classNameWithoutTaskSuffix}.description".let { key ->
      if (translations.containsKey(key)) {
        translations.getString(key)
      } else {
        null
      }
    }
  }

  companion object {
    const val DISPLAY_LABEL = "display-label"
  }

  open class Unavailable(val reason: String) {
    override fun toString(): String {
      return reason
    }
  }

  class DisabledByConfiguration @JvmOverloads constructor(
    val key: String,
    message: String = "Disabled by configuration key $key") : Unavailable(message)
}

/**
 * Mirrors cliName so a task type's name can be had without an instance; simpleName is null for
 * anonymous classes, so this throws for them.
 */
inline fun <reified T : BuildTask> taskName(): String = T::class.simpleName!!
    .removeSuffix("Task")
    .toKebabCase()
