/*
 * Exercises the build system on small hand-made task graphs: the parallel scheduler's ordering and
 * error wrapping, how the task graph is found from fields and how unavailability spreads along it,
 * and how a build resolves relative paths against its origin and task folders. The tasks are tiny
 * BuildTask classes whose constructor fields become their dependencies. Step adds itself to a
 * shared log when it builds, so a test can check which tasks ran and in what order.
 */
package hydraulic.factory

import hydraulic.factory.builds.Build.ResolutionResult
import hydraulic.factory.builds.BuildSystem
import hydraulic.factory.builds.CircularDependencyException
import hydraulic.factory.builds.TaskUnavailableException
import hydraulic.factory.builds.UnknownTaskException
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.ExecutionException
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

class BuildSystemTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Synchronized because, with parallelism 2, two Steps can append to it at the same time.
     */
    private val log: MutableList<BuildTask> = Collections.synchronizedList(mutableListOf())

    /**
     * Inner so it can reach log; left and right are never read in build and are there to be
     * followed as dependencies, while the sleep widens the window in which parallel tasks overlap.
     */
    inner class Step(val left: BuildTask? = null, val right: BuildTask? = null) : BuildTask {
        override fun build(shell: Shell) {
            Thread.sleep(50)
            log += this
        }
    }

    class Boom : BuildTask {
        override fun build(shell: Shell) = throw IllegalStateException("boom")
    }

    class Offline : BuildTask {
        override fun build(shell: Shell) {}
        /**
         * A non-null unavailability marks the task as unable to run, with "not here" as the reason
         * passed on to the tasks that depend on it.
         */
        override val unavailability = BuildTask.Unavailable("not here")
    }

    class Needs(val dep: Offline) : BuildTask {
        override fun build(shell: Shell) {}
    }

    /**
     * The annotation lets the build go ahead without this dependency; the graph test shows the
     * field is set to null when the dependency is unavailable.
     */
    class Wants(@OptionalDependency var dep: Offline?) : BuildTask {
        override fun build(shell: Shell) {}
    }

    /**
     * next is set after construction so that two Loops can point at each other and form a cycle.
     */
    class Loop : BuildTask {
        var next: BuildTask? = null
        override fun build(shell: Shell) {}
    }

    class AlphaTask : BuildTask {
        override fun build(shell: Shell) {}
    }

    @Test
    fun `the parallel scheduler runs each task once after its dependencies`() {
        val bottom = Step()
        val left = Step(bottom)
        val right = Step(bottom)
        val top = Step(left, right)
        // A diamond: bottom must run first and top last, while left and right may run in either
        // order, so only the two ends of the log are checked, and four distinct entries show that
        // every task ran.
        BuildSystem(top).apply { parallelism = 2 }.execute(dir)
        assertEquals(4, log.toSet().size)
        assertEquals(listOf(bottom, top), listOf(log.first(), log.last()))

        val failing = BuildSystem(Step(Boom())).apply { parallelism = 2 }
        // A failure inside a task comes back wrapped in ExecutionException, with the task's own
        // exception as its cause.
        assertEquals("boom", assertIs<IllegalStateException>(assertFailsWith<ExecutionException> { failing.execute(dir) }.cause).message)
    }

    @Test
    fun `the task graph follows fields and propagates unavailability`() {
        val offline = Offline()
        val needs = Needs(offline)
        assertEquals(listOf<BuildTask>(offline), needs.dependencies.toList())

        val loop = Loop().apply { next = Loop().also { it.next = this } }
        // The cycle is caught as soon as the BuildSystem is constructed, before execute is ever
        // called.
        assertFailsWith<CircularDependencyException> { BuildSystem(loop) }

        val wants = Wants(offline)
        val optional = BuildSystem(wants)
        // The drawn tree marks the unavailable dependency with a cross and its reason.
        assertContains(optional.drawDependencyTree(false), "✘ Offline  [not here]")
        optional.execute(dir)
        // Running with an unavailable optional dependency clears that field instead of failing the
        // build.
        assertNull(wants.dep)

        val root = Step(needs, wants)
        val system = BuildSystem(root)
        val results = system.queryTasksOfType<BuildTask>().results.associate { it.task to it.availability?.reason }
        // Unavailability reaches needs through its hard dependency and root through needs, but not
        // wants, whose dependency is optional.
        assertEquals(mapOf(offline to "not here", needs to "not here", wants to null, root to "not here"), results)
        assertFailsWith<TaskUnavailableException> { system.execute(dir) }
    }

    @Test
    fun `paths resolve against the origin and the tasks' directories`() {
        TestBuild(dir).use { build ->
            val alpha = AlphaTask()
            val step = Step()
            build.tasks += listOf(alpha, step)
            // ORIGIN/ maps to the origin directory; a path that lands in no task's folder gives a
            // null task and a null remainder.
            assertEquals(ResolutionResult(dir.resolve("x/y"), null, null), build.resolvePath(null, "ORIGIN/x/y"))
            // From AlphaTask's folder, dir/alpha, the path ../step/sub/file lands in step's
            // folder, so the result names step and the part inside it, sub/file.
            assertEquals(ResolutionResult(dir.resolve("step/sub/file"), step, "sub/file"), build.resolvePath(alpha, "../step/sub/file"))
            assertEquals(ResolutionResult(dir.resolve("alpha/file"), null, null), build.resolvePath(alpha, "file"))
            // ORIGIN/.. may leave the origin, and the path is normalized to a sibling of dir.
            assertEquals(ResolutionResult(dir.resolveSibling("outside"), null, null), build.resolvePath(alpha, "ORIGIN/../outside"))
            assertFailsWith<UnknownTaskException> { build.taskByName("nosuch") }
        }
    }
}
