package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal object BuildSystemTaskPathToStringClosure : (BuildTask) -> CharSequence {
    override fun invoke(it: BuildTask): CharSequence = it.displayName
}
