package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Summarizable

/** A task whose result is a path, summarized by a fingerprint of its contents. */
interface SummarizablePathTask : Summarizable
